/*
 * Builds the charge screen from a ChargeState as one scrolling column of cards: mode and battery,
 * live controller figures, night limit, learned values, game bypass, session energy and history.
 * Most cards only draw the slice of state they are given. BatteryCard, NightChargeCard and the
 * bypass content also write through ChargeController, and each guards its writes with a busy flag
 * held in remembered state. A mode pick runs from the pills through batteryCardSelectMode, then an
 * optional confirmation dialog, then batteryCardSwitchMode; the requested mode is shown until the
 * reported status catches up. The night card keeps its own copy of the night config and rereads it
 * whenever a counter is bumped.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welsalio.toolbox.data.model.ChargeEnergy
import com.welsalio.toolbox.data.model.ChargeHistory
import com.welsalio.toolbox.data.model.ChargeHistorySample
import com.welsalio.toolbox.data.model.ChargeState
import com.welsalio.toolbox.data.model.ChargeStatus
import com.welsalio.toolbox.data.model.GameBypass
import com.welsalio.toolbox.data.model.LearnEntry
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.NightChargeConfig
import com.welsalio.toolbox.data.source.ChargeController
import com.welsalio.toolbox.data.source.ChargeSource
import com.welsalio.toolbox.ui.components.AccentButton
import com.welsalio.toolbox.ui.components.AppPickerDialog
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.ChartAxis
import com.welsalio.toolbox.ui.components.ChartLine
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.LineChart
import com.welsalio.toolbox.ui.components.ModePills
import com.welsalio.toolbox.ui.components.Ring
import com.welsalio.toolbox.ui.components.StatTile
import com.welsalio.toolbox.ui.components.TagKind
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.Danger
import com.welsalio.toolbox.ui.theme.GradEnd
import com.welsalio.toolbox.ui.theme.GradStart
import com.welsalio.toolbox.ui.theme.Success
import com.welsalio.toolbox.ui.theme.TextSub
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.mintMain
import com.welsalio.toolbox.ui.theme.ok
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.comparisons.compareValues
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text

/**
 * Each key is what ChargeController.setMode receives, paired with its display label; list order is
 * pill order.
 */
private val CHARGE_MODES = listOf(
    "balance" to "均衡", "cool" to "冷却", "fast" to "极速", "fast_cooler" to "极速散热",
)

/**
 * Looks up the display label for a mode key. An unknown key such as "turbo" is shown as it is, and
 * the "--" placeholder that BatteryCard passes for a missing mode also comes back unchanged.
 */
private fun modeName(mode: String): String = CHARGE_MODES.firstOrNull { it.first == mode }?.second ?: mode

/**
 * Places the cards top to bottom with 14 dp gaps. The status card gets the whole state, while each
 * other card gets only its slice.
 */
@Composable
fun ChargeScreen(state: ChargeState) {
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ModuleBanner(state.status)
        BatteryCard(state)
        Spacer(Modifier.height(14.dp))
        ChargeDetailCard(state)
        Spacer(Modifier.height(14.dp))
        // NightChargeCard takes no argument: it loads and saves the night config itself rather
        // than reading it from ChargeState.
        NightChargeCard()
        Spacer(Modifier.height(14.dp))
        LearnCard(state.learn)
        Spacer(Modifier.height(14.dp))
        BypassCard(state.bypass)
        Spacer(Modifier.height(14.dp))
        EnergyCard(state.energy)
        Spacer(Modifier.height(14.dp))
        HistoryCard(state.history)
    }
}

/** Current charge mode with pills to switch it; a switch to a fast mode is confirmed in a dialog first. */
@Composable
private fun BatteryCard(state: ChargeState) {
    // Null unless the status is Ready, so every status-derived value below falls back to "--" or a
    // default while loading or on error.
    val status = (state.status as? ModuleState.Ready<ChargeStatus>)?.data
    val scope = rememberCoroutineScope()
    // Shared by the pills, the dialog button and batteryCardSwitchMode. It is true while a setMode
    // call runs; during that time the pills get no callback and a second switch is ignored.
    val busy = remember { mutableStateOf(false) }
    // Set only after setMode succeeds. The effect below clears it once status?.mode equals it.
    val requestedMode = remember { mutableStateOf<String?>(null) }
    // Result of the last setMode call. It stays under the title until the next call replaces it.
    val applyResult = remember { mutableStateOf<Result<String>?>(null) }
    // A fast mode waiting for confirmation. While it is non-null the dialog below is shown, and
    // the confirm button, the cancel button and a dismiss all clear it.
    val pendingMode = remember { mutableStateOf<String?>(null) }
    // The locally requested mode wins over the reported one, so the chosen pill lights up as
    // soon as the switch succeeds, before the status shows the new mode.
    val effectiveMode = requestedMode.value ?: status?.mode
    // Drop the local request once the reported mode has caught up with it
    LaunchedEffect(status?.mode, requestedMode.value) { if (status?.mode == requestedMode.value) requestedMode.value = null }
    // The title shows the effective mode, so the chosen mode appears right after a successful
    // switch even while the reported status still lags.
    ToolCard(highlight = true) {
        Text(
            modeName(effectiveMode ?: "--"),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        // On success this shows the string returned by setMode. On failure it shows the exception
        // message, or "失败" when the exception has none.
        applyResult.value?.let { r ->
            Text(
                r.getOrElse { it.message ?: "失败" },
                color = if (r.isFailure) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        // With no known mode an empty string is passed. It matches no key in CHARGE_MODES.
        BatteryCardContent(effectiveMode ?: "", scope, status, busy, pendingMode, applyResult, requestedMode)
    }
    // Confirmation before the selected mode is applied
    val pending = pendingMode.value
    // The dialog is composed only while a fast mode is pending. Its confirm button receives
    // effectiveMode, so the switch is skipped when that mode is already in effect.
    if (pending != null) {
        AlertDialog(
            onDismissRequest = { pendingMode.value = null },
            confirmButton = { batteryCardSwitchButton(effectiveMode, scope, pending, pendingMode, busy, applyResult, requestedMode) },
            dismissButton = { batteryCardResetButton(pendingMode) },
            title = { Text("确认切换快充模式") },
            text = { Text("快充模式允许电池温度升至 48°C，可能加速电池老化。") },
        )
    }
}

// Content of the battery card; a picked mode goes through batteryCardSelectMode below.
@Composable
private fun ColumnScope.BatteryCardContent(
    current: String,
    scope: CoroutineScope,
    status: ChargeStatus?,
    busy: MutableState<Boolean>,
    pendingMode: MutableState<String?>,
    saveResult: MutableState<Result<String>?>,
    requestedMode: MutableState<String?>,
) {
    val tempTenths = status?.tempTenths
    // soc becomes 0 when unknown so the ring always gets a number, while its centre text still
    // reads "--".
    val soc = status?.soc ?: 0
    val socText = status?.soc?.let { "$it%" } ?: "--"
    val stateText = if (status?.charging == true) "充电中" else "未充电"
    // Temperature arrives in tenths of a degree, and integer division drops the fraction: 437
    // tenths shows as "43".
    val tempC = tempTenths?.let { (it / 10).toString() } ?: "--"
    // Power arrives in tenths of a watt, so 125 shows as "12.5". Locale.US keeps a dot as the
    // decimal mark.
    val power = status?.powerDw?.let { "%.1f".format(Locale.US, it / 10.0) } ?: "--"
    val actual = status?.actualMa?.toString() ?: "--"

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Example: tempTenths 450 is below 480 but at least 420, so the ring takes the warn
        // colour. A missing temperature counts as 0 and keeps primary.
        Ring(
            progress = soc.toFloat(),
            centerTop = socText,
            centerBottom = stateText,
            size = 84.dp,
            // 温度单位为 0.1°C：48°C 起红色，42°C 起黄色
            color = when {
                (tempTenths ?: 0) >= 480 -> danger
                (tempTenths ?: 0) >= 420 -> warn
                else -> primary
            }
        )
        Spacer(Modifier.width(18.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile(
                    label = "温度",
                    value = tempC,
                    unit = "°C",
                    modifier = Modifier.weight(1f)
                )
                StatTile(
                    label = "功率",
                    value = power,
                    unit = "W",
                    modifier = Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StatTile(
                    label = "充电电流",
                    value = actual,
                    unit = "mA",
                    modifier = Modifier.weight(1f)
                )
                // Unlike the card title, this tile shows only the reported mode, never the locally
                // requested one, so the two can differ until the status catches up.
                StatTile(
                    label = "当前模式",
                    value = status?.mode?.let { modeName(it) } ?: "--",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    // While busy, or with no status, the pills below get a null onSelect so no switch starts. The
    // callback is re-remembered when current changes because it captures current.
    Spacer(Modifier.height(16.dp))

    // ── 模式 pill ───────────────────────────────
    ModePills(
        options = CHARGE_MODES,
        current = current,
        onSelect = if (busy.value || status == null) null else remember(current, scope) {
            { mode: String ->
                batteryCardSelectMode(pendingMode, current, scope, busy, saveResult, requestedMode, mode)
            }
        },
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = "切换后状态约 10 秒刷新，守护进程最迟约 50 秒加载",
        color = textSub,
        fontSize = 11.sp
    )
}

// Switches the charge mode of the battery card unless a switch is already running or the
// mode is unchanged; the outcome is recorded and, on success, the requested mode is kept.
private fun batteryCardSwitchMode(
    currentMode: String?,
    scope: CoroutineScope,
    switching: MutableState<Boolean>,
    modeResult: MutableState<Result<String>?>,
    requestedMode: MutableState<String?>,
    mode: String
) {
    // Both a running switch and a request for the mode already in effect are dropped silently.
    // currentMode is the effective mode, so tapping the lit pill again does nothing.
    if (!switching.value && mode != currentMode) {
        // busy is raised inside the coroutine and lowered after the result is stored. For the
        // whole setMode call the pills get a null onSelect and the confirm path is ignored.
        scope.launch {
            switching.value = true
            // The Result is stored whether it succeeded or failed, so the card can show either
            // outcome under its title.
            val result = ChargeController.setMode(mode)
            modeResult.value = result
            val current = modeResult.value
            if (current != null && current.isSuccess) {
                // Recording the mode makes the title and pill switch at once. BatteryCard's
                // LaunchedEffect clears it when the reported mode matches.
                requestedMode.value = mode
            }
            switching.value = false
        }
    }
}

// Fast charging modes need a confirmation first; every other mode is switched right away.
private fun batteryCardSelectMode(
    selectedMode: MutableState<String?>,
    currentMode: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    requestedMode: MutableState<String?>,
    mode: String,
) {
    // Example: "cool" goes straight to batteryCardSwitchMode. "fast" only sets selectedMode, which
    // makes BatteryCard show its confirmation dialog; the switch waits for the confirm button.
    if (mode != "fast" && mode != "fast_cooler") {
        batteryCardSwitchMode(currentMode, scope, busy, result, requestedMode, mode)
    } else {
        selectedMode.value = mode
    }
}

/**
 * Confirm button of the fast-mode dialog. It clears the pending mode, which closes the dialog, and
 * then runs the same switch path as a direct pick.
 */
@Composable
private fun batteryCardSwitchButton(
    currentMode: String?,
    scope: CoroutineScope,
    targetMode: String,
    selectedMode: MutableState<String?>,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    requestedMode: MutableState<String?>,
) {
    // The state holders are remembered instances that keep their identity, so only the plain
    // values the lambda captures are used as keys. A changed effective mode or target builds a
    // fresh lambda.
    val switchToTarget = remember(currentMode, scope, targetMode) {
        {
            // Cleared before the switch is attempted, so the dialog closes at once even when the
            // switch is then skipped as busy or unchanged.
            selectedMode.value = null
            batteryCardSwitchMode(currentMode, scope, busy, result, requestedMode, targetMode)
        }
    }
    TextButton(
        onClick = switchToTarget,
        content = {
            Text("切换")
        },
    )
}

/**
 * Cancel button of the dialog. It only clears the pending mode, so nothing is written.
 */
@Composable
private fun batteryCardResetButton(selectedMode: MutableState<String?>) {
    // No keys are needed because the lambda captures only selectedMode, which is the same
    // remembered instance on every recomposition.
    val onCancel = remember {
        { selectedMode.value = null }
    }
    TextButton(
        onClick = onCancel,
        content = {
            Text("取消")
        },
    )
}

/**
 * Shows the live controller figures row by row from the status. Loading, Error and Missing each
 * show a single grey line instead.
 */
@Composable
private fun ChargeDetailCard(charge: ChargeState) {
    ToolCard(title = "充电实时状态") {
        when (val state = charge.status) {
            ModuleState.Loading -> Text("加载中…", fontSize = 12.sp, color = textSub)
            is ModuleState.Error -> Text(state.reason, fontSize = 12.sp, color = textSub)
            is ModuleState.Missing -> Text(state.reason, fontSize = 12.sp, color = textSub)
            is ModuleState.Ready -> {
                val d = state.data
                // Two phase codes get labels. Any other code is shown raw, and a missing phase
                // shows "--".
                val phaseLabel = when (d.phase) {
                    "probe" -> "二分探测"
                    "learned" -> "已学习"
                    else -> d.phase ?: "--"
                }
                ChargeMetricRow("阶段", phaseLabel)
                // Example: soc 80 and effectiveSoc 83 read "80% / 83%". A missing side reads "--"
                // on its own.
                ChargeMetricRow("实际 / 有效 SOC", "${d.soc?.let { "$it%" } ?: "--"} / ${d.effectiveSoc?.let { "$it%" } ?: "--"}")
                // extraMah 12.345 reads "12.3 mAh". Locale.US keeps the dot.
                ChargeMetricRow("额外电量", d.extraMah?.let { String.format(Locale.US, "%.1f mAh", it) } ?: "--")
                ChargeMetricRow("当前爬升电流", d.climbMa?.let { "$it mA" } ?: "--")
                ChargeMetricRow("已学习电流", d.learnedMa?.let { "$it mA" } ?: "--")
                ChargeMetricRow("当前限流", d.limitMa?.let { "$it mA" } ?: "--")
                // nightActive has three values. true shows the limit in effect. false appends the
                // configured limit only when one is known, so nightLimitMa 800 gives "未生效 · 设定 800
                // mA". null shows "--".
                ChargeMetricRow(
                    "夜间限流",
                    when (d.nightActive) {
                        true -> "生效 · ${d.nightLimitMa?.let { "$it mA" } ?: "--"}"
                        false -> "未生效${d.nightLimitMa?.let { " · 设定 $it mA" } ?: ""}"
                        null -> "--"
                    },
                )
                // Also three-valued: an unknown state shows "--" rather than "否".
                ChargeMetricRow(
                    "真正充满",
                    when (d.trulyFull) {
                        true -> "是"
                        false -> "否"
                        null -> "--"
                    },
                )
            }
        }
    }
}

/**
 * Label and value share the width equally. The value is bold, right-aligned and uses tabular
 * digits so numbers line up across rows.
 */
@Composable
private fun ChargeMetricRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            fontSize = 13.sp,
            color = textSub,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = TextStyle(fontFeatureSettings = "tnum"),
            modifier = Modifier.weight(1f),
        )
    }
}

/** 夜间充电限流卡片 */
// Night charge-limit card: enable switch, the night window fields and the extra
// time field with its save button; the target limit in amps sits below them.
@Composable
private fun NightChargeCard() {
    // Last read or locally saved config. The card's branch and its tag kind follow it.
    val configState = remember { mutableStateOf<ModuleState<NightChargeConfig>>(ModuleState.Loading) }
    // Edit copy of the enabled flag. Only the write button sends it, and it also goes with the
    // time button's save.
    val enabled = remember { mutableStateOf(false) }
    // Start and end of the night window, "HH:MM" each
    val start = remember { mutableStateOf("") }
    val end = remember { mutableStateOf("") }
    // Extra time value kept in the night config
    val delayMinutes = remember { mutableStateOf("") }
    // Limit in mA as text. The write button uses it only while limitEnabled is on.
    val limitText = remember { mutableStateOf("") }
    // Starts off each time the card enters composition; turning it on shows LimitField.
    val limitEnabled = remember { mutableStateOf(false) }
    // Set by the init and force-enable buttons and handed to saveNightConfig. Edits to the toggle
    // and window fields clear it. Only a failure is drawn, at the bottom of the Ready branch.
    val lastResult = remember { mutableStateOf<Result<String>?>(null) }
    // True while a save runs. It disables the delay field and the time button, and it stops a
    // resume from rereading over the edit in progress.
    val saving = remember { mutableStateOf(false) }
    // Outcome of the time button's save, shown under its row. Editing the delay text clears it.
    val saveStatus = remember { mutableStateOf<Result<String>?>(null) }
    // Target limit in whole amps with its own save state, and whether the night limit is on.
    val targetAmps = remember { mutableStateOf("") }
    // loading disables the amps field and button while setNightLimit runs. result holds that
    // outcome, or the input error raised before any write.
    val loading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Result<String>?>(null) }
    // Mirrors the enabled flag as last read, not as edited, and is null until the first Ready
    // read. It picks the status dot, the status text and the amps button label.
    val nightChargeState = remember { mutableStateOf<Boolean?>(null) }
    // Track the enabling call that follows a successful limit save on a config not read as
    // enabled.
    val setupResult = remember { mutableStateOf<Result<String>?>(null) }
    val setupBusy = remember { mutableStateOf(false) }
    // Every increment restarts the read effect below. The buttons and the resume observer are what
    // bump it.
    val reloadKey = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current

    // Read: initially, after a write and on resume (but not while a save is in flight).
    LaunchedEffect(reloadKey.value) {
        // Whatever the read returns replaces configState, so an error or missing config moves the
        // card to that branch.
        val s = ChargeSource.readNightConfig()
        configState.value = s
        // Only a Ready read overwrites the edit fields. After a failed reread they keep what was
        // typed, though the branch that shows them is hidden.
        if (s is ModuleState.Ready) {
            enabled.value = s.data.enabled
            // take(5) keeps at most "HH:MM", so a stored "23:00:00" shows as "23:00".
            start.value = s.data.start.take(5)
            end.value = s.data.end.take(5)
            delayMinutes.value = s.data.delayMinutes
            limitText.value = s.data.limitMa.toString()
            nightChargeState.value = s.data.enabled
        }
    }

    // Keyed on the lifecycle owner, so the observer moves to a new owner and is removed when the
    // card leaves composition.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME && !saving.value) {
                // Only the counter changes here; the read itself runs in the LaunchedEffect above.
                reloadKey.value++
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Any state but Ready, Loading included, gives the tag the Unknown kind.
    val unreadable = configState.value !is ModuleState.Ready

    ToolCard(
        tag = "NIGHT · 可写",
        tagKind = if (unreadable) TagKind.Unknown else TagKind.Ok,
        title = "\u591c\u95f4\u5145\u7535\u9650\u6d41",
        desc = "睡前模式启动后置等时间触发 · 影响任务竞速 · 周期14400分钟",
    ) {
        // The branches follow configState. Each non-Ready state offers at most one action, and
        // only Ready shows the editors.
        when (val s = configState.value) {
            ModuleState.Loading -> ToolInfoLabel("\u8bfb\u53d6\u4e2d\u2026")
            // NotSupported is a Missing with its own reason, so it is matched first.
            ModuleState.NotSupported -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ToolInfoLabel(
                    "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\uff1a\u8be5\u5185\u6838\u672a\u66b4\u9732 user \u6a21\u5f0f\u7684\u9608\u503c\u8282\u70b9\uff0c\u6216\u4e0d\u662f MTK \u5e73\u53f0\u3002\u52cf\u538b\u4f9d\u8d56\u9608\u503c\u8282\u70b9\uff0c\u624b\u673a\u786c\u4ef6\u5224\u5b9a\uff0c\u4e0d\u4f9b\u5f3a\u884c\u6fc0\u6d3b\u3002",
                )
                ToolButton(
                    label = "\u5f3a\u5236\u542f\u7528\uff08\u53ef\u80fd\u4e0d\u751f\u6548\u3002\u5e9f\u7eb8\uff0c\u53ea\u8ba9\u5b83\u8ddf\u968f\u7528\u6237\u73b0\u5b9e\u7684\u3001\u5199\u5f97\u8fdb\u53bb\u7684\u5185\u6838\u8282\u70b9\u6765rc \u7ba1\u7406\uff0c\u4e0d\u540c\u5c4f\u888b/固化 systemless \u4f1a\u88ab\u4e24\u811a\u7701\u7565\uff1brc \u81ea\u7ba1\u7684\u5386\u53f2\u8282\u70b9\u5ffd\u7565\u5e26 . ./ \u7684\u4f5c\u6d3b\uff0c\u6a21\u5757\u5728\u6ca1\u624b\u52a8\u62c9\u81ea\u542f\u4f5c\u4e3a\u65f6\u81ea\u52a8\u52cf\u538b\u672c\u6765\u5c31\u4e0d\u4f1a\u6fc0\u6d3b\u3002systemless \u8bb0\u5f97\u57fa\u4e8e\u81ea\u5df1\u8bbe\u5907\u91cd\u65b0\u8bd5\u3002\uff09",
                    onClick = {
                        scope.launch {
                            // The result is kept for the failure line, and the counter bump
                            // rereads the config whatever the outcome, so the branch follows the
                            // file.
                            lastResult.value = ChargeSource.forceEnableNightConfig()
                            reloadKey.value += 1
                        }
                    },
                )
            }
            is ModuleState.Missing -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                ToolInfoLabel(s.reason)
                ToolInfoLabel(
                    "\u672a\u521d\u59cb\u5316\uff1a\u9700\u5148\u6d4b\u91cf user \u6a21\u5f0f\u7684\u5185\u6838\u8282\u70b9\uff087 \u4e2a\uff0c\u542b\u5fc5\u586b\u7684 limit\uff09\uff0c\u628a\u5b9e\u6d4b\u521d\u6b65\u542f\u7528\u548c\u9608\u503c\u5199\u5165\u914d\u7f6e\u6587\u4ef6\u3002",
                )
                ToolButton(
                    label = "\u521d\u59cb\u5316\u5e76\u5b9e\u6d4b\u7b2c\u4e00\u6b65\u63a7\u5236\uff08same reading\uff09",
                    onClick = {
                        scope.launch {
                            // Writes the disabled default config from initNightConfig and then
                            // rereads. The card moves to Ready once the read returns a config.
                            lastResult.value = ChargeSource.initNightConfig()
                            reloadKey.value += 1
                        }
                    },
                    primary = true,
                )
            }
            is ModuleState.Error -> {
                Text(s.reason, fontSize = 12.sp, color = Danger)
                // Setting Loading first shows the reading label at once, until the restarted
                // effect stores the new state.
                TextButton(onClick = {
                    configState.value = ModuleState.Loading
                    reloadKey.value++
                }) { Text("重试读取") }
            }
            is ModuleState.Ready -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The badge is green when the stored config is enabled and grey otherwise,
                // whatever the local switch shows.
                SystemlessBadge(s.data)
                val isMiRc = s.data.isMiRcTriggered
                val allSymlinkMiRc = s.data.allStartupLinksAreMiRc
                if (isMiRc) {
                    MiRcWarningBanner(
                        allLinksAreMiRc = allSymlinkMiRc,
                        hasSafeGate = s.data.initAgingSafeGating != null,
                    )
                }
                val safe = s.data.initAgingSafeGating
                if (safe != null) {
                    Text(
                        text = "init_aging \u5df2\u5b89\u5168\u7f6e\u7a7a\uff08\u539f\u5747\u503c ${formatNum(safe.sum, 4)}\uff0c\u590d\u4f4d=\u5386\u53f2\u56fa\u4ef6\u552f\u4e00\u503c\u3002rc/App \u4ecd\u5199\u4e00\u6b21\u65e0\u5bb3\u9000\u51fa\uff0c\u4fbf\u4e8e\u88c5\u5378\u6458\u9664\u53d8\u58f3\u6062\u590d\u3002\u7a7a\u8282\u70b9\u524d/\u540eOAT/dex2oat \u5b9e\u6d4b\uff09",
                        fontSize = 11.sp,
                        color = Success,
                    )
                }
                // showMethod false picks the shorter thermal label.
                DependencyStatus(s.data.platform, s.data.thermal, showMethod = false)

                // Flipping the switch only edits the local copy and clears a stale failure line.
                // Nothing is written until a save button is pressed.
                Toggle(
                    label = "\u5b9e\u9a8c\u6027\uff1a\u542f\u7528\u6b63\u5f0f\u9608\u503c\u63a7\u5236\uff08NightCharge\uff0c\u6309\u65f6\u6bb5\u5207\u53d6\u9608\u503c\uff09",
                    checked = enabled.value,
                    onCheckedChange = {
                        enabled.value = it
                        lastResult.value = null
                    },
                )

                // The explanation, window fields, limit toggle and write button appear only while
                // the local switch is on. Turning it off hides them but saves nothing.
                if (enabled.value) {
                    ToolInfoLabel(
                        "user \u6a21\u5f0f\u4f18\u5148\u4f7f\u7528\u6b63\u5f0f NightCharge \u8282\u70b9\uff0c\u5e76\u6309\u65f6\u6bb5\u5306\u914d\u9608\u503c\u3002\u672c\u529f\u80fd\u6beb\u65e0\u5b9e\u9645\u6548\u679c\uff0c\u4ec5\u4f5c\u4e2a\u4eba User \u6a21\u5f0f\u6027\u80fd\u9a8c\u8bc1\uff0c\u4e0d\u63a8\u8350\u6254\u9650\u51b2\u58f0\u3002",
                    )
                    TimeRange(
                        start = start.value,
                        end = end.value,
                        onStartChange = {
                            start.value = it
                            lastResult.value = null
                        },
                        onEndChange = {
                            end.value = it
                            lastResult.value = null
                        },
                        footer = "\u7559\u7a7a\u5219\u4f7f\u7528\u9ed8\u8ba4\u65f6\u6bb5\uff1b\u914d\u7f6e\u5199\u76db\u8207\u7cfb\u7edf\u542f\u7528\u6b63\u5f0f limit \u8282\u70b9\u503c\u7ed3\u6784\u4e0d\u540c\uff0c\u65e5\u5fd7\u67e5\u5f97\u5230\u65f6\u6bb5\u5199\u5165\uff0c\u8282\u70b9\u4e0d\u4f1a\u5207\u6362\u3002",
                    )
                    Toggle(
                        label = "\u987a\u624b\u8bbe\u7f6e limit\uff08200~8000 \u6beb\u5b89\uff09",
                        checked = limitEnabled.value,
                        onCheckedChange = { limitEnabled.value = it },
                    )
                    // With the toggle off the field is hidden, and the write button falls back to
                    // the stored limit.
                    if (limitEnabled.value) {
                        LimitField(
                            value = limitText.value,
                            onValueChange = { limitText.value = it },
                        )
                    }
                    ToolButton(
                        label = "\u5199\u5165\u914d\u7f6e\uff08\u542f\u7528 + \u65f6\u6bb5 + limit\uff09",
                        onClick = {
                            scope.launch {
                                // This button is composed only while enabled.value is true. The
                                // limit text is used only while its field is shown; otherwise the
                                // stored limit is written back.
                                saveNightConfig(
                                    if (limitEnabled.value) limitText.value.toIntOrNull() else s.data.limitMa,
                                    saving, enabled, start, end, lastResult, configState,
                                )
                                // The reread runs after the save whether or not it succeeded. On a
                                // Ready read, every edit field then takes the stored value.
                                bump(reloadKey)
                            }
                        },
                        primary = true,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Delay row. Input keeps digits only, at most five, so "12a34567" becomes "12345".
                // Each edit clears the previous save status, and both field and button are
                // disabled while saving.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 睡前延迟时间
                    OutlinedTextField(
                        value = delayMinutes.value,
                        onValueChange = { input ->
                            delayMinutes.value = input.filter { it.isDigit() }.take(5)
                            saveStatus.value = null
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !saving.value,
                        label = { Text("睡前延迟时间") },
                        suffix = { Text("分钟") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The whole config is saved, not only the delay: the enabled flag and the
                    // padded window from the edit fields go with it.
                    TextButton(
                        enabled = !saving.value,
                        onClick = {
                            scope.launch {
                                // Normalize the window times to "HH:MM" on save.
                                val updated = configState.value.requireReady().copy(
                                    enabled = enabled.value,
                                    start = padHm(start.value),
                                    end = padHm(end.value),
                                    delayMinutes = delayMinutes.value,
                                )
                                // saving is raised after the copy is built and lowered after the
                                // result is stored.
                                saving.value = true
                                // Any failure of the write becomes a failed Result instead of
                                // escaping the coroutine.
                                saveStatus.value = runCatching { ChargeController.saveNightConfig(updated).getOrThrow() }
                                    .map { "已保存" }
                                // On success the card keeps the saved copy without rereading, and
                                // the window fields show the padded times, so "7:05" becomes
                                // "07:05".
                                if (saveStatus.value?.isSuccess == true) {
                                    configState.value = ModuleState.Ready(updated)
                                    start.value = updated.start.take(5)
                                    end.value = updated.end.take(5)
                                }
                                saving.value = false
                            }
                        },
                    ) { Text("确定时间") }
                }
                // Shows "已保存" on success or the error message on failure; shows nothing before the
                // first save.
                SaveStatus(saveStatus.value)

                // 状态行
                val ns = nightChargeState.value
                // ns true gives a filled dot and the first text. false or null, where null means
                // not yet read, give the transparent dot and the other text.
                Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(9.dp).background(if (ns == true) mintMain else Color.Transparent, shape = CircleShape) // 状态点
                    ) { if (ns != true) Text("", fontSize = 1.sp) }
                    Spacer(Modifier.width(7.dp))
                    Text(
                        if (ns == true) "开机/设置后自动启用" else "未在限电流（不损害电池，可按频率调本值）",
                        color = textSub, fontSize = 11.5.sp,
                    )
                }
                Text("目标限电流（安培，模块：停夜充调低，开→设为此值）", color = textSub, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                // Any text is accepted here; it is parsed only when the button is pressed.
                OutlinedTextField(
                    value = targetAmps.value,
                    onValueChange = { targetAmps.value = it },
                    label = { Text("用户期望限流值（A）") },
                    placeholder = { Text("例 1") },
                    enabled = !loading.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace),
                )
                Spacer(Modifier.height(8.dp))
                // The label checks the saving flag first, then whether the config was last read as
                // enabled.
                AccentButton(
                    text = when { loading.value -> "保存中…"; ns == true -> "更新限流"; else -> "保存并开启" },
                    enabled = !loading.value,
                ) {
                    // 输入在启动协程前校验
                    val dest = targetAmps.value.toIntOrNull()
                    // Parsing happens before any coroutine starts, so "1.5", "" or "abc" give a
                    // failed result at once. Example: "2" goes on, and setNightLimit stores 2000
                    // mA.
                    if (dest == null) {
                        result.value = Result.failure(IllegalArgumentException("请输入有效限流值"))
                    } else {
                        scope.launch {
                            loading.value = true
                            val r = NightConfigWriter.setNightLimit(dest)
                            result.value = r
                            loading.value = false
                            // A successful limit save on a config not read as enabled is followed
                            // by setupCharging. That call rereads the file and saves it with
                            // enabled set; any throw is caught into setupResult.
                            if (r.isSuccess && nightChargeState.value != true) {
                                setupBusy.value = true; setupResult.value = r
                                try { setupResult.value = NightConfigWriter.setupCharging() } catch (e: Throwable) { setupResult.value = Result.failure(e) } finally { setupBusy.value = false }
                            }
                        }
                    }
                }
                // Shows a check with the watcher note on success, or the error message on failure,
                // including the input error above.
                result.value?.let { r ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        r.fold(onSuccess = { "✓ 保存成功，watcher 约 30s 内应用" }, onFailure = { "✗ ${it.message}" }),
                        color = if (r.isSuccess) primary else Color(0xFFCF3B4A),
                        fontSize = 11.5.sp,
                    )
                }

                // Only a failed result from the init, force-enable or write actions draws a line;
                // a success stays silent.
                lastResult.value
                    ?.takeIf { it.isFailure }
                    ?.exceptionOrNull()
                    ?.let { ToolInfoLabel("\u5199\u5165\u5931\u8d25\uff1a${it.message}", isError = true) }
            }
        }
    }
}

/**
 * Outside Ready this returns a config built from false, two empty strings and 0. The time button
 * is composed only in the Ready branch, so the fallback is reached only if configState changed
 * between composition and the click.
 */
private fun ModuleState<NightChargeConfig>.requireReady(): NightChargeConfig =
    (this as? ModuleState.Ready)?.data ?: NightChargeConfig(false, "", "", 0)

/** "0:30" -> "00:30"; anything else is returned unchanged. */
private fun padHm(input: String): String {
    // Example: "7:5" gives "07:05" and "12:30" stays "12:30". "" (one part), "1:2:3" (three parts)
    // and "1a:30" come back unchanged. The window fields cap input at five characters, so each
    // part has at most four digits.
    val parts = input.split(':')
    if (parts.size != 2 || parts.any { it.isEmpty() || it.any { c -> !c.isDigit() } }) return input
    // %02d pads but does not clamp: "25:99" stays "25:99".
    return "%02d:%02d".format(parts[0].toInt(), parts[1].toInt())
}

/**
 * One row per mode key in the learn map. An empty map shows a hint line instead of the rows and
 * the note.
 */
@Composable
private fun LearnCard(map: Map<String, LearnEntry>) {
    ToolCard(title = "各模式学习值", content = {
        if (map.isEmpty()) {
            Text("尚无学习数据，充电中达到稳态后更新", color = textSub, fontSize = 12.sp)
        } else {
            // FirstComparator orders the rows by mode key alphabetically, for example balance,
            // cool, fast, fast_cooler. A key unknown to CHARGE_MODES appears under its raw name.
            map.toList().sortedWith(FirstComparator()).forEach { (mode, e) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(modeName(mode), fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp, modifier = Modifier.weight(1f))
                    // The session count shows only when it is known; otherwise the row holds just
                    // the name and value.
                    if (e.sess != null) Text("${e.sess} 次 · ", color = textSub, fontSize = 11.sp)
                    // "tnum" keeps the digits the same width so values line up across rows.
                    Text(e.ma?.let { "$it mA" } ?: "--", color = primary, fontWeight = FontWeight.Bold,
                         fontSize = 13.5.sp, style = TextStyle(fontFeatureSettings = "tnum"))
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("SOC≤85% 时二分探测；稳态采样更新学习值，探测与已学习阶段见实时状态。", color = textSub, fontSize = 11.sp)
        }
    })
}

/**
 * Shows the banner and the Sub-PD line, then bypassCardContent for the same state, so the banner
 * and the content each report a non-Ready state.
 */
@Composable
private fun BypassCard(state: ModuleState<GameBypass>) {
    ToolCard(title = "游戏旁路", content = { ModuleBanner(state); Spacer(Modifier.height(8.dp))
        when (val d = (state as? ModuleState.Ready)?.data) {
            is GameBypass -> Text("Sub-PD（oplus）可用: ${d.subUsable ?: "--"}", color = textSub, fontSize = 12.sp)
            else -> Text("暂无数据", color = textSub, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        bypassCardContent(state)
    })
}

/**
 * Editable bypass controls. Every write is a suspend call on the card's scope, and locked lets
 * only one of the limit, remove and add writes run at a time.
 */
@Composable
private fun ColumnScope.bypassCardContent(state: ModuleState<GameBypass>) {
    when (state) {
        is ModuleState.Loading -> Text("加载中…", fontSize = 12.sp, color = TextSub)
        is ModuleState.Missing -> Text("game_bypass.sh 未运行（脚本未启动）", fontSize = 12.sp, color = TextSub)
        is ModuleState.Error -> Text(state.reason, fontSize = 12.sp, color = TextSub)
        is ModuleState.Ready -> {
            val d = state.data
            // These remembers live inside the Ready branch. Leaving Ready drops them, so the lock,
            // the status, the dialog flag and the typed limit reset on the next Ready.
            var locked by remember { mutableStateOf(false) }
            var status by remember { mutableStateOf<String?>(null) }
            var showAddDialog by remember { mutableStateOf(false) }
            // Seeded once from the reported limit, or empty when it is unknown. A later report
            // does not overwrite what the field holds.
            var limitText by remember { mutableStateOf(d.limitMa?.toString() ?: "") }
            val scope = rememberCoroutineScope()

            // 状态行
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("状态", fontSize = 13.sp, color = TextSub)
                // active true shows the green bypass badge; false or unknown show standby in grey.
                Badge(
                    if (d.active == true) "旁路中" else "待机",
                    if (d.active == true) BadgeTone.Green else BadgeTone.Gray,
                )
            }
            // 当前游戏行
            d.gamePkg?.let {
                Spacer(Modifier.height(4.dp))
                KVRow("当前游戏", d.gamePkg ?: "--")
            }

            Spacer(Modifier.height(10.dp))
            Text("旁路限流", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Non-digits are stripped as they are typed, so "1,500" becomes "1500".
                OutlinedTextField(
                    value = limitText,
                    onValueChange = { limitText = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    label = { Text("限流") },
                    suffix = { Text("mA") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    placeholder = { Text("500 ~ 12400") },
                )
                Spacer(Modifier.width(8.dp))
                // Returns early while another write runs. Otherwise it locks and starts the write
                // on the card's scope.
                TextButton(
                    onClick = {
                        if (locked) return@TextButton
                        scope.run {
                            locked = true
                            launch {
                                // An empty field is written as 0.
                                val ok = writeChargeLimit(limitText.toIntOrNull() ?: 0)
                                // Both outcome texts are plain strings; the SaveStatus overload
                                // shows the one containing "失败" as an error.
                                status = if (ok) "限流已更新（约 10s 生效）" else "写入失败"
                                locked = false
                            }
                        }
                    },
                    enabled = !locked,
                ) { Text("写入") }
            }
            // 限流补充说明
            Text(
                "前台游戏触发旁路充电时的限流值，写后约 10s 生效",
                fontSize = 11.sp, color = TextSub,
            )

            Spacer(Modifier.height(12.dp))
            Text("旁路游戏", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            if (d.packages.isEmpty()) {
                Text("暂无游戏，前台运行下述包名时触发旁路充电", fontSize = 12.sp, color = TextSub)
            } else {
                // One row per stored package, in list order. Long names are cut to one line with
                // an ellipsis.
                d.packages.forEach { pkg ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(pkg, fontSize = 12.5.sp, fontFamily = FontFamily.Monospace,
                            modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1)
                        // Removal uses the same lock as the other writes, and its status names the
                        // package.
                        TextButton(
                            onClick = {
                                if (locked) return@TextButton
                                scope.run {
                                    locked = true
                                    launch {
                                        val ok = removeBypassGame(pkg)
                                        status = if (ok) "已移除 $pkg" else "操作失败"
                                        locked = false
                                    }
                                }
                            },
                            enabled = !locked,
                        ) { Text("移除", color = GradEnd) }
                    }
                }
            }
            // Opening the dialog is blocked while locked, but a dialog already open stays open if
            // a later write locks the card.
            TextButton(
                onClick = { showAddDialog = true },
                enabled = !locked,
            ) { Text("＋ 添加游戏", color = GradStart) }

            SaveStatus(status)

            // 添加游戏对话框
            if (showAddDialog) {
                // The dialog closes before the lock check, so a pick made while a write runs is
                // dropped.
                BypassAddDialog(
                    onDismiss = { showAddDialog = false },
                    onAdd = { pkg ->
                        showAddDialog = false
                        if (locked) return@BypassAddDialog
                        scope.run {
                            locked = true
                            launch {
                                val ok = addBypassGame(pkg)
                                status = if (ok) "已添加 $pkg" else "操作失败"
                                locked = false
                            }
                        }
                    },
                )
            }
        }
    }
}

// ── Presentation helpers ────────────────────────────────────────────────────

private fun submitLimit(
    scope: CoroutineScope,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
) {
    val limit = inputState.value.toIntOrNull()
    if (limit == null) {
        resultState.value = Result.failure(IllegalArgumentException("请输入有效限流值"))
        return
    }
    scope.launch { saveBypassLimit(limit, busyState, resultState) }
}

private fun submitEntry(
    scope: CoroutineScope,
    entry: String,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
) {
    scope.launch { addBypassEntry(entry, inputState, resultState) }
}

private fun pickPackage(
    scope: CoroutineScope,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
    pkg: String,
) {
    scope.launch { pickBypassPackage(pkg, inputState, resultState, busyState) }
}

@Composable
private fun BypassAddDialog(
    onDismiss: () -> Unit,
    onAdd: (String) -> Unit,
) {
    // Only the package name of the picked app is passed on.
    AppPickerDialog(
        onDismiss = onDismiss,
        onAdd = { pkg, _ -> onAdd(pkg) },
    )
}

/**
 * Draws nothing for null. A success shows its string in green; a failure shows its message, or
 * "操作失败" when it has none, in the danger colour.
 */
@Composable
private fun SaveStatus(result: Result<String>?) {
    if (result == null) return
    val ok = result.isSuccess
    val text = result.fold({ it }, { it.message ?: "操作失败" })
    Text(
        text = text,
        modifier = Modifier.padding(top = 10.dp),
        color = if (ok) Color(0xFF16A34A) else danger,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

// Bypass status messages carry their outcome in the text: one with "失败" shows as a failure.
@Composable
private fun SaveStatus(message: String?) =
    SaveStatus(message?.let { if (it.contains("失败")) Result.failure(Exception(it)) else Result.success(it) })

/**
 * Shows the session totals in three equal tiles plus a phase line. Each missing figure shows "--".
 */
@Composable
private fun EnergyCard(state: ModuleState<ChargeEnergy>) {
    ToolCard(title = "本次充电会话") {
        when (state) {
            is ModuleState.Missing -> Text(
                "charge_energy.json 缺失（追踪器未运行）",
                color = textSub, fontSize = 12.sp,
            )
            is ModuleState.Error -> Text(state.reason, color = textSub, fontSize = 12.sp)
            is ModuleState.Loading -> Text("加载中…", color = textSub, fontSize = 12.sp)
            is ModuleState.Ready -> {
                val e = state.data
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // durationMin 42 shows as "42m".
                    StatTile(
                        label = "时长",
                        value = e.durationMin?.let { "${it}m" } ?: "--",
                        modifier = Modifier.weight(1f),
                    )
                    StatTile(
                        label = "充入电量",
                        value = e.energyWh?.let { "%.1f".format(Locale.US, it) } ?: "--",
                        unit = "Wh",
                        modifier = Modifier.weight(1f),
                    )
                    // Average power is in tenths of a watt, so 183 shows as "18.3" W.
                    StatTile(
                        label = "平均功率",
                        value = e.avgPowerDw?.let { "%.1f".format(Locale.US, it / 10.0) } ?: "--",
                        unit = "W",
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "阶段：${phaseName(e.phase)}",
                    color = textSub, fontSize = 12.sp,
                )
            }
        }
    }
}

/** 本次充电的功率 / 温度曲线，右上角显示已充电时长。 */
@Composable
private fun HistoryCard(state: ModuleState<ChargeHistory>) {
    // The corner shows the last sample's elapsed time as m:ss, so relSec 125 gives "2:05". No
    // samples, or a state other than Ready, leave it empty.
    val summary = when (state) {
        is ModuleState.Ready -> state.data.samples.lastOrNull()?.let {
            "%d:%02d".format(it.relSec / 60, it.relSec % 60)
        }
        else -> null
    }
    ToolCard(title = "本次充电 · 功率 / 温度", right = summary) {
        when (state) {
            is ModuleState.Ready -> HistoryChart(state.data.samples)
            is ModuleState.Missing -> Text(
                "charge-daemon 未运行（无 history.csv）",
                color = textSub, fontSize = 12.sp,
            )
            is ModuleState.Error -> Text(state.reason, color = textSub, fontSize = 12.sp)
            is ModuleState.Loading -> Text("加载中…", color = textSub, fontSize = 12.sp)
        }
    }
}

/**
 * Power goes on the left axis and temperature on the right, both starting at 0. An empty list
 * shows a text line and no chart.
 */
@Composable
private fun HistoryChart(list: List<ChargeHistorySample>) {
    if (list.isEmpty()) {
        Text("暂无充电记录", color = textSub, fontSize = 12.sp)
        return
    }
    val power = list.map { it.powerW }
    val temp = list.map { it.tempC }
    // The last sample's relSec is taken as the span of the x axis, so samples are read in time
    // order.
    val totalSec = list.last().relSec.toDouble()

    LineChart(
        lines = listOf(
            ChartLine(name = "功率", color = ok, values = power, axis = ChartAxis.Left),
            ChartLine(name = "温度", color = warn, values = temp, axis = ChartAxis.Right),
        ),
        yMin = 0.0,
        yLabelFormat = { v -> "%.1f".format(Locale.US, v) },
        yRightMin = 0.0,
        yRightLabelFormat = { v -> "%.0f°".format(Locale.US, v) },
        // Without elapsed time the x range is left to the chart.
        xMax = if (totalSec > 0.0) totalSec else null,
    )
}

/**
 * "cc" maps to the constant-current label and the other three known codes to theirs. Unknown codes
 * pass through raw, and null shows "--".
 */
private fun phaseName(p: String?): String = when (p) {
    "idle" -> "空闲"
    "cc" -> "恒流（快充）"
    "cv_taper" -> "恒压涓流"
    "full" -> "已充满"
    else -> p ?: "--"
}

// ── Pieces the cards above share ────────────────────────────────────────────

/** A short note; an error shows in the danger colour. */
@Composable
private fun ToolInfoLabel(text: String, isError: Boolean = false) {
    Text(text, fontSize = 12.sp, color = if (isError) Danger else TextSub)
}

/**
 * primary picks the accent button; otherwise a plain text button gets the same label and action.
 */
@Composable
private fun ToolButton(label: String, onClick: () -> Unit, primary: Boolean = false) {
    if (primary) AccentButton(text = label, onClick = onClick) else TextButton(onClick = onClick) { Text(label) }
}

/**
 * The label takes the free width and the switch sits at the end. The caller holds the checked
 * state.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
    }
}

/** Start and end of the night window, "HH:MM" each, with a note below. */
@Composable
private fun TimeRange(
    start: String,
    end: String,
    onStartChange: (String) -> Unit,
    onEndChange: (String) -> Unit,
    footer: String,
) {
    // Each field cuts input to five characters, enough for "HH:MM". Nothing else is checked here;
    // padHm is applied by the time button's save.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 睡前开始时间
        OutlinedTextField(
            value = start,
            onValueChange = { input -> onStartChange(input.take(5)) },
            modifier = Modifier.weight(1f),
            label = { Text("开始时间") },
            placeholder = { Text("开始 HH:mm") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        )
        // 睡前结束时间
        OutlinedTextField(
            value = end,
            onValueChange = { input -> onEndChange(input.take(5)) },
            modifier = Modifier.weight(1f),
            label = { Text("结束时间") },
            placeholder = { Text("结束 HH:mm") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        )
    }
    Text(footer, fontSize = 11.sp, color = TextSub)
}

/**
 * The caller owns the text. The keyboard is numeric, but this field itself does not filter the
 * input.
 */
@Composable
private fun LimitField(value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("限流 500~12400") },
        suffix = { Text("mA") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
private fun SystemlessBadge(config: NightChargeConfig) =
    Badge("systemless", if (config.enabled) BadgeTone.Green else BadgeTone.Gray)

/**
 * The note is an error only when no safe gate is present. Its text depends on whether all startup
 * links are taken or only some.
 */
@Composable
private fun MiRcWarningBanner(allLinksAreMiRc: Boolean, hasSafeGate: Boolean) = ToolInfoLabel(
    if (allLinksAreMiRc) "MiRc 已接管全部启动链接" else "MiRc 已接管部分启动链接",
    isError = !hasSafeGate,
)

// Rows only for what is known; an absent value draws nothing.
@Composable
private fun DependencyStatus(platform: String?, thermal: String?, showMethod: Boolean) {
    platform?.let { KVRow("平台", it) }
    thermal?.let { KVRow(if (showMethod) "温控（方式）" else "温控", it) }
}

/**
 * Same as the inline reloadKey.value++ elsewhere. Any change of the key restarts the
 * LaunchedEffect keyed on it.
 */
private fun bump(key: MutableState<Int>) {
    key.value += 1
}

/**
 * Locale.US keeps a dot, so formatNum(0.5, 4) gives "0.5000".
 */
private fun formatNum(v: Double, decimals: Int): String = "%.${decimals}f".format(Locale.US, v)

// night_charge.conf holds only enabled/start/end/limit_ma: none of these probes is in it, so they
// read as absent and what rests on them stays hidden.
private class SafeGating(val sum: Double)
private val NightChargeConfig.isMiRcTriggered get() = false
private val NightChargeConfig.allStartupLinksAreMiRc get() = false
private val NightChargeConfig.initAgingSafeGating: SafeGating? get() = null
private val NightChargeConfig.platform: String? get() = null
private val NightChargeConfig.thermal: String? get() = null

// game_bypass.json reports no Sub-PD state.
private val GameBypass.subUsable: Boolean? get() = null

/** 未初始化时写入一份停用的默认夜间配置（23:00–07:00，1000 mA）。 */
private suspend fun ChargeSource.initNightConfig() =
    ChargeController.saveNightConfig(NightChargeConfig(false, "23:00", "07:00", 1000))

/** 不论设备判定，直接启用已存的夜间配置。 */
private suspend fun ChargeSource.forceEnableNightConfig() = NightConfigWriter.setupCharging()

/** Night limit writes of the amps field, each a read-modify-write of night_charge.conf. */
private object NightConfigWriter {
    // The field takes whole amps; the config stores mA.
    suspend fun setNightLimit(amps: Int) = updateNight { it.copy(limitMa = amps * 1000) }

    // Only sets enabled to true; the window and limit stay as read.
    suspend fun setupCharging() = updateNight { it.copy(enabled = true) }

    // Rereads the file before each change, so the edit applies to the latest stored config and not
    // to the card's copy. Error keeps its reason, and any other non-Ready state gets a fixed
    // not-ready message.
    private suspend fun updateNight(change: (NightChargeConfig) -> NightChargeConfig): Result<String> =
        when (val s = ChargeSource.readNightConfig()) {
            is ModuleState.Ready -> ChargeController.saveNightConfig(change(s.data))
            is ModuleState.Error -> Result.failure(IllegalStateException(s.reason))
            else -> Result.failure(IllegalStateException("夜间配置未就绪"))
        }
}

// Bypass writes of the card above; true when the controller wrote game_bypass.conf.
private suspend fun writeChargeLimit(ma: Int) = ChargeController.saveBypassLimit(ma).isSuccess

/**
 * Only success or failure reaches the card; the Result's message is dropped.
 */
private suspend fun addBypassGame(pkg: String) = ChargeController.addBypassPackage(pkg).isSuccess

private suspend fun removeBypassGame(pkg: String) = ChargeController.removeBypassPackage(pkg).isSuccess

private suspend fun addBypassEntry(
    entry: String,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
) {
    resultState.value = ChargeController.addBypassPackage(entry)
    // The field is cleared only once the entry is in the list.
    if (resultState.value?.isSuccess == true) inputState.value = ""
}

private suspend fun pickBypassPackage(
    pkg: String,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
) {
    busyState.value = true
    addBypassEntry(pkg, inputState, resultState)
    busyState.value = false
}

/**
 * Orders pairs by their String first element alone. The second element is ignored, so equal keys
 * compare as 0.
 */
internal class FirstComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        return compareValues(a.first, b.first)
    }
}
