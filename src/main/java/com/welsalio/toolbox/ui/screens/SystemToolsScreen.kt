/*
 * The screen reads a SystemToolsState snapshot and shows cards for system components, the Doze
 * whitelist, the refresh rate and the WALT lock, and each card turns a button press into a
 * SystemAction. Most actions are stored in `pending`, which opens a confirmation dialog.
 * Confirming passes the action to perform, which runs the matching SystemToolsController call,
 * shows its result as a message and rereads the whole state. Locking WALT skips the dialog and
 * goes straight to perform. The shared loading flag is set by reload and perform around their work
 * and disables the action and dialog buttons while it is true.
 */
package com.welsalio.toolbox.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.SystemComponent
import com.welsalio.toolbox.data.model.SystemToolsState
import com.welsalio.toolbox.data.source.SystemToolsController
import com.welsalio.toolbox.data.source.SystemToolsSource
import com.welsalio.toolbox.ui.components.PageHeader
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

@Composable
fun SystemToolsScreen(onBack: () -> Unit) {
    // Null until the first read finishes; the cards treat a null state as empty lists and zero
    // counts.
    var state by remember { mutableStateOf<SystemToolsState?>(null) }
    var loading by remember { mutableStateOf(true) }
    var message by remember { mutableStateOf<String?>(null) }
    // The action waiting for confirmation; while it is non-null the dialog below is shown.
    var pending by remember { mutableStateOf<SystemAction?>(null) }
    val scope = rememberCoroutineScope()

    // Runs once when the screen enters composition. The read is launched in the remembered scope,
    // so the effect itself returns at once.
    LaunchedEffect(Unit) { reload(scope, { loading = it }, { state = it }) }
    BackHandler(onBack = onBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeader(
            "系统工具",
            help = listOf(
                "管理系统组件、Doze 白名单、屏幕刷新率与官调屏蔽，不依赖任何模块。",
                "系统组件：停用会偷偷跑后台的 HyperOS 采集组件。",
                "屏幕刷新率：直接写系统设置，优先级高于第三方应用。",
                "官调屏蔽：把 WALT 调参节点锁为只读，防止系统覆盖调度参数。",
            ),
        )

        // The placeholder appears only before the first snapshot exists. Later reloads keep the
        // old state on screen with its buttons disabled.
        if (loading && state == null) {
            Text("正在读取系统状态…", color = textSub, fontSize = 13.sp)
            // This skips only the rest of the column, while the pending dialog below is still
            // composed.
            return@Column
        }

        state?.error?.let { Text(it, color = danger, fontSize = 13.sp) }

        ToolCard(title = "系统组件") {
            Text(
                "仅影响用户 0，系统 APK 本体不会被删除。",
                color = textSub,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(6.dp))
            // Tapping a row only queues the action; nothing changes until the dialog is confirmed.
            state?.components?.forEach { component ->
                ComponentRow(component, enabled = !loading) {
                    pending = SystemAction.Component(component)
                }
            }
        }

        ToolCard(title = "Doze 白名单") {
            // Falls back to 0 while no state is loaded.
            val count = state?.dozeWhitelistedPackages?.size ?: 0
            Text(
                "从固定名单移除当前白名单项目，不会卸载或恢复应用。当前命中 $count 个。",
                color = textSub,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            // The button is also disabled when the list is empty or the state is null, because
            // isNullOrEmpty treats null as empty.
            Button(
                onClick = { pending = SystemAction.CleanDoze },
                enabled = !loading && !state?.dozeWhitelistedPackages.isNullOrEmpty(),
            ) { Text("清理 Doze 白名单") }
        }

        RefreshRateCard(state, enabled = !loading) { rate ->
            pending = SystemAction.RefreshRate(rate)
        }

        WaltLockCard(state, enabled = !loading) { lock ->
            // 锁定直接执行；解除锁定先弹确认框。
            if (lock) perform(scope, { loading = it }, { state }, { state = it }, { message = it }, SystemAction.WaltLock(true))
            else pending = SystemAction.WaltLock(false)
        }

        message?.let { Text(it, color = textSub, fontSize = 12.sp) }
    }

    pending?.let { action ->
        AlertDialog(
            onDismissRequest = { if (!loading) pending = null },
            title = {
                Text(
                    when (action) {
                        // Component and WaltLock actions use the generic title.
                        SystemAction.CleanDoze -> "确认清理"
                        is SystemAction.RefreshRate -> "确认切换刷新率"
                        else -> "确认操作"
                    },
                )
            },
            text = {
                Text(
                    when (action) {
                        is SystemAction.Component -> {
                            // Only true counts as installed, so a null value offers restore. This
                            // matches perform, which requests installation whenever
                            // installedForUser is not true.
                            val verb = if (action.component.installedForUser == true) "删除" else "恢复"
                            "$verb ${action.component.displayName}？\n仅作用于用户 0。"
                        }
                        SystemAction.CleanDoze -> "确认移除固定名单中当前存在的 Doze 白名单？不会卸载应用。"
                        is SystemAction.RefreshRate ->
                            "将强写刷新率为 ${action.rate} Hz？\n会覆盖系统设置并在下次重启后由模块守护保持。"
                        is SystemAction.WaltLock -> {
                            if (action.locked) {
                                "屏蔽官调 walt 参数（444 锁定）？\n系统组件将无法覆盖这些调参节点。"
                            } else {
                                "解除 walt 参数屏蔽？\n系统组件（SchedBoost/PowerHAL）将可重新覆盖这些参数，重启后恢复锁定。"
                            }
                        }
                    },
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val action2 = pending
                        pending = null
                        if (action2 != null) perform(scope, { loading = it }, { state }, { state = it }, { message = it }, action2)
                    },
                    enabled = !loading,
                ) { Text("确认") }
            },
            dismissButton = {
                OutlinedButton(onClick = { pending = null }, enabled = !loading) { Text("Cancel") }
            },
        )
    }
}

/**
 * Rereads the full snapshot, with loading true for the duration so the screen's buttons stay
 * disabled.
 */
private fun reload(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    setState: (SystemToolsState) -> Unit,
) {
    scope.launch {
        setLoading(true)
        setState(SystemToolsSource.readAll())
        setLoading(false)
    }
}

private fun perform(
    scope: CoroutineScope,
    setLoading: (Boolean) -> Unit,
    getState: () -> SystemToolsState?,
    setState: (SystemToolsState) -> Unit,
    setMessage: (String?) -> Unit,
    action: SystemAction,
) {
    scope.launch {
        setLoading(true)
        // Each branch yields a Result. Its success value becomes the message, and a failure
        // becomes an error text built from the exception message.
        val result = when (action) {
            is SystemAction.Component -> SystemToolsController.setComponentInstalled(
                action.component.packageName,
                action.component.installedForUser != true
            )
            // Passes the whitelist from the snapshot as it is when the coroutine runs. For
            // example, if three packages are listed, those three are sent, and the returned count
            // fills the message.
            SystemAction.CleanDoze -> SystemToolsController.cleanDozeWhitelist(
                getState()?.dozeWhitelistedPackages ?: emptyList()
            ).map { "本次移除 $it 个 Doze 白名单" }
            is SystemAction.RefreshRate -> SystemToolsController.setRefreshRate(action.rate)
            is SystemAction.WaltLock -> SystemToolsController.setWaltLock(action.locked)
        }
        setMessage(result.fold(onSuccess = { it }, onFailure = { "操作失败：${it.message}" }))
        // The state is reread after success or failure, so the cards show the system as it is
        // after the call rather than an assumed result.
        setState(SystemToolsSource.readAll())
        setLoading(false)
    }
}

@Composable
private fun RefreshRateCard(
    state: SystemToolsState?,
    enabled: Boolean,
    onApply: (Int) -> Unit,
) {
    ToolCard(title = "屏幕刷新率强写") {
        Text(
            "写入系统设置并回读校验；已安装 SOC 模块时同步配置，持续保持刷新率。",
            color = textSub,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(6.dp))
        // A refresh-rate error replaces the rest of the card, including the rate buttons.
        state?.refreshRateError?.let { Text(it, color = danger, fontSize = 12.sp); return@ToolCard }
        val rates = state?.refreshRates ?: emptyList()
        if (rates.isEmpty()) {
            Text("未读取到系统支持的刷新率", color = textSub, fontSize = 12.sp)
            return@ToolCard
        }
        Text(
            "系统支持：${rates.joinToString(" / ")} Hz；当前 ${state?.currentRefreshRate ?: "未知"} Hz",
            color = textSub,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(8.dp))
        // 当前刷新率不在支持列表中时，高亮第一项。
        val current = state?.currentRefreshRate?.takeIf { it in rates } ?: rates.firstOrNull()
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            rates.forEach { rate ->
                if (current != null && rate == current) {
                    // The highlighted rate can still be tapped, which queues a rewrite of the same
                    // value.
                    Button(onClick = { onApply(rate) }, enabled = enabled) { Text("$rate Hz") }
                } else {
                    OutlinedButton(onClick = { onApply(rate) }, enabled = enabled) { Text("$rate Hz") }
                }
            }
        }
    }
}

@Composable
private fun WaltLockCard(
    state: SystemToolsState?,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    ToolCard(title = "官调屏蔽（WALT 444 锁）") {
        Text(
            "锁定 WALT 调参节点为只读，阻止官调覆盖参数。已安装 SOC 模块时，重启后重新锁定。",
            color = textSub,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(6.dp))
        state?.waltError?.let { Text(it, color = danger, fontSize = 12.sp); return@ToolCard }
        val existing = state?.waltExisting ?: 0
        val locked = state?.waltLocked ?: 0
        // The lock counts as complete only when every existing node is locked. For example, with 5
        // nodes and 5 locked the status reads locked; with 3 of 5 locked it reads partial.
        val isLocked = existing > 0 && locked >= existing
        val status = when {
            existing == 0 -> "walt 未启用（节点不存在）"
            isLocked -> "已屏蔽（$locked/$existing）"
            locked == 0 -> "未屏蔽（0/$existing）"
            else -> "部分屏蔽（$locked/$existing）"
        }
        Text(status, color = if (isLocked) textPrimary else textSub, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        // The toggle sends the opposite of isLocked, so a partial lock requests a full lock, and
        // the screen runs that without confirmation. The button is disabled when no nodes exist.
        Button(onClick = { onToggle(!isLocked) }, enabled = enabled && existing > 0) {
            Text(if (isLocked) "解除屏蔽" else "屏蔽官调")
        }
    }
}

@Composable
private fun ComponentRow(component: SystemComponent, enabled: Boolean, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxSize().padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets the text column take the leftover width, so long package names do not
        // push the button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(component.displayName, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(component.packageName, color = textSub, fontSize = 11.sp)
        }
        OutlinedButton(onClick = onAction, enabled = enabled) {
            Text(if (component.installedForUser == true) "删除" else "恢复")
        }
    }
}
