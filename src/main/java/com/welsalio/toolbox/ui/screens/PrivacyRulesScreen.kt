/*
 * Renders the privacy-blocking page. Two cards report the hosts-module and AdGuard Home states
 * held in status and agh. Buttons launch installRules, installAghRules or revertRules on the
 * screen's coroutine scope, and below them come a message line and a fixed list of blocked domains
 * from PrivacyRules.GROUPS. All four state holders are created here and handed to those actions,
 * which write message and busy and fill the statuses again through refresh. While busy is set, it
 * disables every action button on the page.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.source.PrivacyRules
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.PageHeader
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

// 隐私拦截
//
// 拦截 HyperOS 采集服务与系统安全组件的上报域名：systemless hosts 模块，或写入 AdGuard Home 的 user_rules。
@Composable
fun PrivacyRulesScreen(onBack: () -> Unit) {
    // A null status means it has not been read yet, so the hosts card shows 读取中… until refresh
    // assigns it; agh works the same way for the AdGuard Home card.
    val status = remember { mutableStateOf<PrivacyRules.Status?>(null) }
    val agh = remember { mutableStateOf<PrivacyRules.AghStatus?>(null) }
    val message = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, this runs once when the screen enters composition and reads both states
    // before any button has been pressed.
    LaunchedEffect(Unit) { refresh(status, agh) }

    // Every action sets busy first; the action clears it before re-reading both states.
    fun run(action: suspend () -> Unit) {
        // busy is set before the coroutine is launched, so the buttons turn disabled on the next
        // recomposition even if the action has not started running yet.
        busy.value = true
        scope.launch { action() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        PageHeader(
            "隐私拦截",
            help = listOf(
                "拦截 HyperOS 采集服务与系统安全组件的上报域名。",
                "hosts 方式：生成 systemless hosts 模块，重启后生效。",
                "AdGuard Home 方式：把规则写入 AdGuardHome.yaml 的 user_rules（先备份为 .bak_toolbox），重启 AdGuard Home 立即生效。",
                "停用：卸载 hosts 模块，并从备份还原 AdGuard Home 配置。",
            ),
        )

        ToolCard(title = "hosts 模块") {
            val s = status.value
            // The error line is shown in addition to the status row, which is still derived from
            // enabled and installed below it.
            s?.error?.let { Text("读取失败：$it", color = danger, fontSize = 12.sp) }
            KVRow(
                "状态",
                when {
                    s == null -> "读取中…"
                    s.enabled -> "已启用"
                    s.installed -> "已安装（已停用）"
                    else -> "未安装"
                },
            )
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { run { installRules(message, busy, status, agh) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text("安装 hosts 规则") }
        }

        ToolCard(title = "AdGuard Home") {
            val a = agh.value
            a?.error?.let { Text("读取失败：$it", color = danger, fontSize = 12.sp) }
            KVRow("AdGuard Home", if (a == null) "读取中…" else if (a.installed) "已安装" else "未安装")
            // While agh is still null this row reads 未写入 rather than 读取中…, because only applied ==
            // true counts as written.
            KVRow("拦截规则", if (a?.applied == true) "已写入" else "未写入")
            Spacer(Modifier.height(8.dp))
            // Without AdGuardHome.yaml there is nothing to write the rules into.
            Button(
                onClick = { run { installAghRules(message, busy, status, agh) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && a?.installed == true,
            ) { Text("写入 AdGuard Home 规则") }
        }

        // revertRules stops only what the statuses report active, and says so when nothing is.
        OutlinedButton(
            onClick = { run { revertRules(status, agh, message, busy) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text("停用拦截规则") }

        // An empty message hides the line; any message containing 失败 is drawn in the danger color,
        // and all others in textSub.
        if (message.value.isNotEmpty()) {
            Text(
                message.value,
                color = if (message.value.contains("失败")) danger else textSub,
                fontSize = 12.sp,
            )
        }

        ToolCard(title = "拦截域名") {
            // The domain list comes from static data and is drawn the same way whatever state the
            // hosts module or AdGuard Home is in.
            PrivacyRules.GROUPS.forEach { g ->
                Text(g.title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(g.source, color = textSub, fontSize = 11.sp)
                g.rules.forEach { r -> KVRow(r.domain, r.reason) }
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/** 重新读取 hosts 模块与 AdGuard Home 两种方式的状态。 */
internal suspend fun refresh(
    status: MutableState<PrivacyRules.Status?>,
    agh: MutableState<PrivacyRules.AghStatus?>,
) {
    // The hosts status is assigned before aghStatus is read, so the hosts card can update first
    // while the AdGuard Home card still shows its previous value.
    status.value = PrivacyRules.status()
    agh.value = PrivacyRules.aghStatus()
}
