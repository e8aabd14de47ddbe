/*
 * Renders the WiFi daemon screen from a WifiState, showing runtime status, editable global
 * settings, an editable SSID list, daemon controls and a log tail. WifiScreen copies the first
 * loaded config into local Compose state. It passes each card the current values plus change
 * callbacks, and a buildConfig closure that turns those texts back into a WifiConfig. Each card
 * with actions keeps its own busy, message and error-flag state holders. It hands them to a
 * suspend function launched from its own remembered scope and shows the outcome through
 * SaveStatus. signedIntInput filters signed numbers as they are typed, and validateGlobal and
 * validateNetworks report out-of-range values for the same fields.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.WifiConfig
import com.welsalio.toolbox.data.model.WifiNetwork
import com.welsalio.toolbox.data.model.WifiRuntime
import com.welsalio.toolbox.data.model.WifiState
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.ok
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.primary2
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text

/**
 * WiFi 页：守护状态、全局配置与名单编辑、启停控制及日志展示。
 */
@Composable
fun WifiScreen(state: WifiState) {
    // cfg is null while the config is Loading, Missing or Error; the code below treats null as
    // "nothing loaded yet".
    val cfg = (state.config as? ModuleState.Ready)?.data

    // 全局配置可编辑字段（以纯 Data 字段存于 Compose 状态，初值由 Ready 数据填充）
    var scanIntervalText by remember { mutableStateOf("120") }
    // These starting texts match the fallbacks in buildConfig, so a save before any config arrives
    // writes 120, -70 and -80.
    var rssiThrText by remember { mutableStateOf("-70") }
    var weakThrText by remember { mutableStateOf("-80") }
    var weakEnabled by remember { mutableStateOf(true) }
    // null means "not taken from a config yet"; buildConfig then falls back to the loaded config's
    // value and finally to true. No control on this screen edits it.
    var screenOffSkip by remember { mutableStateOf<Boolean?>(null) }

    // 启用开关（取自配置，保存时原样写回）
    var enabled by remember { mutableStateOf(true) }

    // 网络名单可编辑副本（与 Ready 数据解耦，可增删改）
    val networks = remember { mutableStateOf<List<NetworkEdit>>(emptyList()) }

    // 仅首次 Ready 时拉取到编辑态
    var initialized by remember { mutableStateOf(false) }
    // Keyed on cfg, so this reruns for every new Ready value, but the initialized flag lets only
    // the first non-null config overwrite the fields; later refreshes keep the user's unsaved
    // edits.
    LaunchedEffect(cfg) {
        if (!initialized && cfg != null) {
            scanIntervalText = cfg.scanInterval.toString()
            rssiThrText = cfg.rssiThreshold.toString()
            weakThrText = cfg.weakSignalThreshold.toString()
            weakEnabled = cfg.weakSignalEnabled
            screenOffSkip = cfg.screenOffSkip
            enabled = cfg.enabled
            // Numbers are turned into text so NetworkRow can edit them as strings; buildConfig
            // parses them back.
            networks.value = cfg.networks.map {
                NetworkEdit(it.ssid, it.priority.toString(), it.minRssi.toString())
            }
            initialized = true
        }
    }

    // A local function that reads the state values when it is called, not when it is passed down.
    // A save from either card therefore includes the latest edits from both, for example saving
    // the list also writes the current global fields. Text that does not parse falls back to a
    // fixed value, for example "abc" for the interval becomes 120. Ranges are not checked here.
    fun buildConfig(): WifiConfig = WifiConfig(
        enabled = enabled,
        scanInterval = scanIntervalText.trim().toIntOrNull() ?: 120,
        rssiThreshold = rssiThrText.trim().toIntOrNull() ?: -70,
        weakSignalEnabled = weakEnabled,
        weakSignalThreshold = weakThrText.trim().toIntOrNull() ?: -80,
        screenOffSkip = screenOffSkip ?: cfg?.screenOffSkip ?: true,
        networks = networks.value.map {
            // Each row's blank or unparsable priority becomes 1 and its min RSSI becomes -70, the
            // same values a newly added row starts with. SSIDs are trimmed here too.
            WifiNetwork(
                ssid = it.ssid.trim(),
                priority = it.priorityText.trim().toIntOrNull() ?: 1,
                minRssi = it.minRssiText.trim().toIntOrNull() ?: -70,
            )
        },
    )

    // The cards sit in a fixed order in one scrolling column, with 14 dp spacers between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
            ModuleBanner(state.runtime)
            StatusCard(state.runtime)
            Spacer(Modifier.height(14.dp))
            // Only the field values are hoisted; the card keeps its own save progress and message
            // state.
            GlobalConfigCard(
                scanIntervalText = scanIntervalText,
                rssiThrText = rssiThrText,
                weakThrText = weakThrText,
                weakEnabled = weakEnabled,
                onScanIntervalChange = { scanIntervalText = it },
                onRssiThrChange = { rssiThrText = it },
                onWeakThrChange = { weakThrText = it },
                onWeakEnabledChange = { weakEnabled = it },
                buildConfig = { buildConfig() },
            )
            Spacer(Modifier.height(14.dp))
            // Every edit replaces networks.value with a new list, so the card always renders an
            // immutable snapshot.
            NetworkCard(
                networks = networks.value,
                onNetworksChange = { networks.value = it },
                buildConfig = { buildConfig() },
            )
            Spacer(Modifier.height(14.dp))
            // Reads the same runtime state as StatusCard to decide its running text.
            ControlCard(state.runtime)
            Spacer(Modifier.height(14.dp))
            LogCard(state.logTail)
    }
}

/** 运行状态卡：守护状态徽章与运行信息 */
@Composable
private fun StatusCard(state: ModuleState<WifiRuntime>) {
    ToolCard(hero = true) {
        // Covers all four ModuleState cases. Loading is matched as a single object, while the
        // others carry either data or a reason string.
        when (state) {
            is ModuleState.Ready -> {
                val rt = state.data
                val running = rt.daemonRunning
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (running) "WiFi 守护运行中" else "WiFi 守护未运行",
                            fontSize = 19.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = if (running) "自动切换已生效" else "未运行，可在下方控制卡启动",
                            fontSize = 12.sp,
                            color = textSub,
                        )
                    }
                    Badge(
                        text = if (running) "运行中" else "未运行",
                        tone = if (running) BadgeTone.Green else BadgeTone.Orange,
                    )
                }
                Spacer(Modifier.height(14.dp))
                KVRow("PID", rt.pid?.toString() ?: "—")
                // wifiEnabled is nullable, and null is shown as unknown rather than as off.
                val wifiText = when (rt.wifiEnabled) {
                    true -> "已开启"
                    false -> "已关闭"
                    null -> "未知"
                }
                KVRow("WiFi 开关", wifiText)
                KVRow("当前 SSID", rt.currentSsid ?: "未连接")
                // For example, -62 is shown as "-62 dBm", and a missing value is shown as a dash.
                KVRow("信号 RSSI", rt.rssi?.let { "$it dBm" } ?: "—")
            }
            is ModuleState.Missing -> {
                Text(text = state.reason, fontSize = 12.sp, color = textSub)
            }
            is ModuleState.Error -> {
                Text(text = state.reason, fontSize = 12.sp, color = warn)
            }
            ModuleState.Loading -> {
                Text(text = "加载中…", fontSize = 12.sp, color = textSub)
            }
        }
    }
}

/** 全局配置卡 */
@Composable
private fun GlobalConfigCard(
    scanIntervalText: String,
    rssiThrText: String,
    weakThrText: String,
    weakEnabled: Boolean,
    onScanIntervalChange: (String) -> Unit,
    onRssiThrChange: (String) -> Unit,
    onWeakThrChange: (String) -> Unit,
    onWeakEnabledChange: (Boolean) -> Unit,
    buildConfig: () -> WifiConfig,
) {
    // Kept as MutableState holders, not only as delegated values, because the save function
    // receives the holders and writes progress and results into them from the coroutine.
    val savingState = remember { mutableStateOf(false) }
    val saveMsgState = remember { mutableStateOf<String?>(null) }
    val saveIsErrorState = remember { mutableStateOf(false) }
    val saving by savingState
    val saveMsg by saveMsgState
    val saveIsError by saveIsErrorState
    // The scope belongs to this card's composition, so a save still running is cancelled if the
    // card leaves the screen.
    val scope = rememberCoroutineScope()

    ToolCard(title = "全局配置") {
        // 扫描间隔
        Text("扫描间隔", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Unlike the two RSSI fields, the text is passed up unfiltered; buildConfig turns anything
        // non-numeric into 120.
        OutlinedTextField(
            value = scanIntervalText,
            onValueChange = onScanIntervalChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("间隔") },
            suffix = { Text("秒") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Text("定时扫描信号并评估是否切换", fontSize = 11.sp, color = textSub)
        Spacer(Modifier.height(12.dp))

        // 信号阈值
        Text("信号阈值", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Uses the Text keyboard rather than Number so a minus sign can be typed; signedIntInput
        // then keeps only that sign and the digits.
        OutlinedTextField(
            value = rssiThrText,
            onValueChange = { onRssiThrChange(signedIntInput(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("RSSI") },
            suffix = { Text("dBm") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        )
        Text("候选网络需达到的最低信号强度", fontSize = 11.sp, color = textSub)
        Spacer(Modifier.height(12.dp))

        // 弱信号切换
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("弱信号切换", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("信号过弱时触发切换", fontSize = 11.sp, color = textSub)
            }
            Switch(checked = weakEnabled, onCheckedChange = onWeakEnabledChange)
        }
        Spacer(Modifier.height(12.dp))

        // 弱信号阈值
        Text("弱信号阈值", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = weakThrText,
            onValueChange = { onWeakThrChange(signedIntInput(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("RSSI") },
            suffix = { Text("dBm") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        )

        Spacer(Modifier.height(14.dp))
        // ActionBtn removes the click handler while saving is true, so taps do nothing until the
        // save state clears it.
        ActionBtn(
            label = "保存配置",
            color = primary,
            enabled = !saving,
            onClick = {
                scope.launch {
                    // Gets the three raw texts separately from the builder, along with the holders
                    // it updates.
                    globalConfigCardSave(
                        scanIntervalText, rssiThrText, weakThrText, buildConfig,
                        savingState, saveMsgState, saveIsErrorState,
                    )
                }
            },
        )
        SaveStatus(saveMsg, saveIsError)
    }
}

/** 网络名单卡（可添加/删除/编辑） */
@Composable
private fun NetworkCard(
    networks: List<NetworkEdit>,
    onNetworksChange: (List<NetworkEdit>) -> Unit,
    buildConfig: () -> WifiConfig,
) {
    // Same pattern as GlobalConfigCard, but saveMsg and saveIsError are writable vars here because
    // the add button sets them directly.
    val savingState = remember { mutableStateOf(false) }
    val saveMsgState = remember { mutableStateOf<String?>(null) }
    val saveIsErrorState = remember { mutableStateOf(false) }
    val saving by savingState
    var saveMsg by saveMsgState
    var saveIsError by saveIsErrorState
    var newSsidText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The count covers the current edit list, including rows that are not yet saved.
    ToolCard(title = "WiFi 名单", eyebrow = "${networks.size} 个网络") {
        Text(
            "命中名单内且信号达标的 WiFi 会自动切换",
            fontSize = 11.5.sp,
            color = textSub,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(10.dp))

        // 添加网络
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = newSsidText,
                onValueChange = { newSsidText = it },
                modifier = Modifier.weight(1f),
                label = { Text("SSID") },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            TextButton(
                enabled = !saving,
                onClick = {
                    val ssid = newSsidText.trim()
                    when {
                        // Checks empty input first, then duplicates. The comparison trims both
                        // sides and is case-sensitive, so "Home " matches an existing "Home" but
                        // "home" does not.
                        ssid.isEmpty() -> {
                            saveMsg = "SSID 不能为空"
                            saveIsError = true
                        }
                        networks.any { it.ssid.trim() == ssid } -> {
                            saveMsg = "SSID 已存在"
                            saveIsError = true
                        }
                        else -> {
                            // Appends the row with priority "1" and min RSSI "-70", both inside
                            // the ranges validateNetworks accepts. It then clears the input and
                            // any earlier message.
                            onNetworksChange(networks + NetworkEdit(ssid, "1", "-70"))
                            newSsidText = ""
                            saveMsg = null
                            saveIsError = false
                        }
                    }
                },
                content = { Text("添加") },
            )
        }
        Spacer(Modifier.height(6.dp))

        if (networks.isEmpty()) {
            Text("名单为空，添加后生效", fontSize = 12.sp, color = textSub)
        } else {
            // Each callback captures index i and this composition's list, then builds a whole new
            // list. For example, deleting index 1 from [A, B, C] gives [A, C].
            networks.forEachIndexed { i, n ->
                NetworkRow(
                    n = n,
                    onDelete = { onNetworksChange(networks.filterIndexed { index, _ -> index != i }) },
                    onChange = { updated ->
                        onNetworksChange(networks.mapIndexed { index, e -> if (index == i) updated else e })
                    },
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        // networkCardSave receives the edited list as well as the builder, which also carries the
        // current global fields.
        ActionBtn(
            label = "保存名单",
            color = primary,
            enabled = !saving,
            onClick = {
                scope.launch { networkCardSave(networks, buildConfig, savingState, saveMsgState, saveIsErrorState) }
            },
        )
        SaveStatus(saveMsg, saveIsError)
    }
}

/** 单个网络行：SSID + 优先级 + min_rssi + 删除 */
@Composable
private fun NetworkRow(
    n: NetworkEdit,
    onDelete: () -> Unit,
    onChange: (NetworkEdit) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = n.ssid,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Removes the row from the edit list only; the stored config changes only when the
            // list is saved.
            TextButton(onClick = onDelete, content = { Text("删除") })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Priority text is passed through unfiltered; a blank or non-numeric value becomes 1
            // in buildConfig.
            OutlinedTextField(
                value = n.priorityText,
                onValueChange = { onChange(n.copy(priorityText = it)) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 13.sp),
                label = { Text("优先级") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            // min_rssi goes through signedIntInput, so "-7x5" is stored as "-75".
            OutlinedTextField(
                value = n.minRssiText,
                onValueChange = { onChange(n.copy(minRssiText = signedIntInput(it))) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(fontSize = 13.sp),
                label = { Text("min_rssi") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            )
        }
    }
}

/** 启停控制卡 */
@Composable
private fun ControlCard(state: ModuleState<WifiRuntime>) {
    // Anything other than Ready with daemonRunning true counts as not running, including Loading,
    // Missing and Error.
    val running = (state as? ModuleState.Ready)?.data?.daemonRunning == true
    val busyState = remember { mutableStateOf(false) }
    val msgState = remember { mutableStateOf<String?>(null) }
    val isErrorState = remember { mutableStateOf(false) }
    val busy by busyState
    val msg by msgState
    val isError by isErrorState
    val scope = rememberCoroutineScope()

    ToolCard(title = "守护控制") {
        val desc = if (running) "守护运行中，可停止或立即扫描一次。" else "守护未运行，点击启动开始自动切换。"
        Text(desc, fontSize = 11.5.sp, color = textSub, lineHeight = 16.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Start and stop are both shown whatever the running state; only busy disables them.
            ActionBtn(
                label = "启动",
                color = primary,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch { controlCardStartDaemon(busyState, msgState, isErrorState) }
                },
            )
            ActionBtn(
                label = "停止",
                color = danger,
                enabled = !busy,
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch { controlCardStopDaemon(busyState, msgState, isErrorState) }
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        // Shares busyState with start and stop, so none of the three actions can be launched while
        // another holds busy.
        ActionBtn(
            label = "立即扫描一次",
            color = primary2,
            enabled = !busy,
            onClick = {
                scope.launch { controlCardScan(busyState, msgState, isErrorState) }
            },
        )
        SaveStatus(msg, isError)
    }
}

/** 日志尾部卡（只读，最近 24 行等宽） */
@Composable
private fun LogCard(logTail: String?) {
    ToolCard(title = "日志尾部", eyebrow = "仅展示") {
        // trimEnd drops trailing newlines, so the split does not end in an empty line. Null, empty
        // or whitespace-only text gives no lines, and lines() splits on \n, \r\n and \r.
        val lines: List<String> = logTail?.trimEnd()?.takeIf { it.isNotEmpty() }?.lines() ?: emptyList()
        if (lines.isEmpty()) {
            Text("无日志（守护未运行或尚未写日志）", fontSize = 12.sp, color = textSub)
        } else {
            Column {
                // Keeps only the last 24 lines, and each is cut to one visible line with an
                // ellipsis.
                lines.takeLast(24).forEach { ln ->
                    Text(
                        text = ln,
                        fontSize = 10.5.sp,
                        color = textSub,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// ---------------- Helpers ----------------

/** 支持负号的整数输入过滤（保留首位负号与数字） */
private fun signedIntInput(raw: String): String {
    // Keeps only the digits, then puts back a minus sign if the raw text starts with one. For
    // example, "-7a0" becomes "-70", "7-0" becomes "70", "--5" becomes "-5" and "-" stays "-".
    val sb = StringBuilder()
    for (ch in raw) if (ch.isDigit()) sb.append(ch)
    val digits = sb.toString()
    return if (raw.startsWith('-')) "-$digits" else digits
}

/**
 * Returns one message for each failing field, in the order interval, threshold, weak threshold; an
 * empty list means all three pass. Blank or non-numeric text counts as failing, and ranges include
 * their ends. For example, "5", "-70" and "-95" give two messages.
 */
internal fun validateGlobal(scan: String, rssi: String, weak: String): List<String> {
    val errs = mutableListOf<String>()
    val s = scan.trim().toIntOrNull()
    if (s == null || s !in 10..300) errs.add("扫描间隔需 10~300 秒")
    val r = rssi.trim().toIntOrNull()
    if (r == null || r !in -90..-30) errs.add("信号阈值需 -90~-30 dBm")
    val w = weak.trim().toIntOrNull()
    if (w == null || w !in -90..-30) errs.add("弱信号阈值需 -90~-30 dBm")
    return errs
}

/**
 * Rows are numbered from 1 in the messages. A blank SSID is never added to the set, so several
 * blanks each report empty rather than duplicate. A repeated SSID is reported at each later
 * occurrence, and one row can add up to three messages.
 */
internal fun validateNetworks(nets: List<NetworkEdit>): List<String> {
    val errs = mutableListOf<String>()
    val ssids = mutableSetOf<String>()
    nets.forEachIndexed { i, n ->
        val idx = i + 1
        val ssid = n.ssid.trim()
        if (ssid.isEmpty()) errs.add("第${idx}项 SSID 不能为空")
        else if (!ssids.add(ssid)) errs.add("SSID 重复：$ssid")
        val p = n.priorityText.trim().toIntOrNull()
        if (p == null || p !in 1..99) errs.add("第${idx}项优先级需 1~99")
        val m = n.minRssiText.trim().toIntOrNull()
        if (m == null || m !in -90..-30) errs.add("第${idx}项 min_rssi 需 -90~-30 dBm")
    }
    return errs
}

/** 保存状态行（颜色区分错误/成功） */
@Composable
private fun SaveStatus(msg: String?, isError: Boolean) {
    // Only null hides the line; an empty message still takes up the padded row.
    if (msg == null) return
    Text(
        text = msg,
        fontSize = 12.sp,
        color = if (isError) danger else ok,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 10.dp),
    )
}

/** 填色圆角按钮（禁用态半透明） */
@Composable
private fun ActionBtn(
    label: String,
    color: Color,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // fillMaxWidth is applied after the caller's modifier, so a weight passed in from a Row still
    // sets the width. Clip comes before background so the fill gets rounded corners. When
    // disabled, the click handler is dropped entirely and the fill is drawn at 30% alpha.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) color else color.copy(alpha = 0.3f))
            .padding(vertical = 12.dp)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
