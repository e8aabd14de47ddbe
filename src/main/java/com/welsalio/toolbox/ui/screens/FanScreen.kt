/*
 * Renders a fan-control screen made of a live status card built from FanState.live and an editable
 * configuration form seeded from the loaded FanCurve. FanScreen owns all form state as raw strings
 * and booleans. It fills that state once from the first non-null curve and passes the values plus
 * setter lambdas down to ConfigCard. ConfigCard keeps only the save-progress state. Pressing save
 * launches saveCurveFromForm, which runs validate, converts the text to numbers and calls
 * FanController.saveCurveConfig. The outcome goes back into the shared message and error states
 * that SaveStatus displays.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.data.model.FanCurve
import com.welsalio.toolbox.data.model.FanLive
import com.welsalio.toolbox.data.model.FanState
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.source.FanController
import com.welsalio.toolbox.ui.components.CurveChart
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.StatTile
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn

import kotlinx.coroutines.launch

import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text

/**
 * Keeps the raw field text so partial input such as "" or "4." survives editing; parsing happens
 * only in the chart filter and in validate(). Both values stay raw text; nothing here parses or
 * validates them.
 */
internal data class CurveRow(val tempText: String, val pctText: String)

/**
 * Default nodes as (°C, percent). Temperatures rise strictly from 32 to 68 and percentages stay
 * within 0..98, so the defaults pass validate unchanged. The percentage levels off at 73 from 50
 * °C upward.
 */
private val DEFAULT_CURVE = listOf(
    32.0 to 0, 35.0 to 0, 38.0 to 20, 40.0 to 35, 43.0 to 50,
    46.0 to 62, 50.0 to 73, 55.0 to 73, 60.0 to 73, 68.0 to 73,
)

private val FAN_MODES = listOf("curve" to "曲线", "fixed" to "固定")

/**
 * Form fields are remembered here, so they survive recomposition but start over from the
 * placeholders if FanScreen leaves the composition.
 */
@Composable
fun FanScreen(fan: FanState) {
    /**
     * Non-null only while the curve module is Ready. Any other state gives null, which keeps the
     * save button disabled.
     */
    val data: FanCurve? = (fan.curve as? ModuleState.Ready)?.data

    /**
     * Placeholder values shown until the first Ready curve arrives. For mode, zone, ramp and fixed
     * percentage, the prefill below reuses the same literals as fallbacks for missing fields.
     */
    var mode by remember { mutableStateOf("curve") }
    var zoneText by remember { mutableStateOf("quiet_therm") }
    var rampText by remember { mutableStateOf("10") }
    var fixedPctText by remember { mutableStateOf("50") }
    var chargeBoost by remember { mutableStateOf(false) }
    var chargeDutyText by remember { mutableStateOf("35") }
    var chargeWireless by remember { mutableStateOf(true) }
    var rows by remember { mutableStateOf(defaultRows()) }
    /**
     * Latches true after the first prefill. It also feeds configReady, so saving stays off until
     * the form has been filled from real data.
     */
    var inited by remember { mutableStateOf(false) }

    // 首个 Ready(data) 回填一次（不覆盖用户编辑）
    LaunchedEffect(data) {
        // The effect restarts whenever data changes, but this check lets only the first non-null
        // value through.
        if (!inited && data != null) {
            // Any mode other than "fixed" is treated as curve, so an unrecognised stored mode
            // opens the curve editor.
            mode = if (data.mode == "fixed") "fixed" else "curve"
            // The zone name wins over the numeric zone. For example, zoneName null with zone 7
            // gives "7", and both null gives "quiet_therm".
            zoneText = data.zoneName ?: data.zone?.toString() ?: "quiet_therm"
            rampText = (data.rampStep ?: 10).toString()
            fixedPctText = (data.fixedPct ?: 50).toString()
            chargeBoost = data.chargeBoost
            chargeDutyText = data.chargeDuty.toString()
            chargeWireless = data.chargeWireless
            // A stored curve with fewer than two points is replaced by the default rows instead of
            // being shown as a one-node table.
            rows = if (data.points.size >= 2) {
                // Whole temperatures lose their decimal through tempText. For example, 40.0
                // becomes "40" while 42.5 stays "42.5".
                data.points.map { (t, p) -> CurveRow(tempText(t), p.toString()) }
            } else defaultRows()
            inited = true
        }
    }

    /**
     * The whole page scrolls because the curve editor adds one text-field row per node.
     */
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        ModuleBanner(fan.live)
        StatusCard(fan.live)
        Spacer(Modifier.height(14.dp))
        // Save is enabled only after data has loaded and the prefill has run, so unfilled
        // placeholders cannot be saved. Row edits copy the list and replace index i, which gives
        // the state a new list instance that Compose observes.
        ConfigCard(
            mode, zoneText, rampText, fixedPctText, rows, chargeBoost,
            chargeDutyText, chargeWireless, data != null && inited,
            onMode = { mode = it },
            onZone = { zoneText = it },
            onRamp = { rampText = it },
            onFixedPct = { fixedPctText = it },
            onChargeBoost = { chargeBoost = it },
            onChargeDuty = { chargeDutyText = it },
            onChargeWireless = { chargeWireless = it },
            onRowChange = { i, r -> rows = rows.toMutableList().also { it[i] = r } },
        )
    }
}

/**
 * Shows live readings, or a placeholder text when the live module is not Ready.
 */
@Composable
private fun StatusCard(state: ModuleState<FanLive>) {
    val live = (state as? ModuleState.Ready)?.data
    ToolCard(mode = true) {
        if (live != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Temperature is truncated with toInt. For example, 49.9 shows "49" and stays
                // textPrimary, while 50.0 turns warn-colored. A null reading counts as 0.0 for the
                // color and shows "--".
                StatTile(
                    "温度", live.tempC?.let { "${it.toInt()}" } ?: "--", "°C",
                    color = if ((live.tempC ?: 0.0) >= 50.0) warn else textPrimary,
                    modifier = Modifier.weight(1f),
                )
                StatTile(
                    "转速", live.actualSpeed?.toString() ?: "--", "rpm",
                    modifier = Modifier.weight(1f),
                )
                // Duty falls back to the target level. Duty 40 shows "40" with "%"; duty null with
                // targetLevel 3 shows "档位3" with no unit; both null show "--".
                StatTile(
                    "占空比",
                    live.duty?.toString() ?: live.targetLevel?.let { "档位$it" } ?: "--",
                    if (live.duty != null) "%" else null,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(14.dp))
            // The sensor label text is fixed; only the numeric zone from live data is appended.
            // For example, zone 12 gives "quiet_therm (zone 12)", and a null zone gives just
            // "quiet_therm".
            KVRow(
                "温度传感器",
                "quiet_therm" + (live.zone?.let { " (zone $it)" } ?: ""),
            )
            // The warning is hidden for null, blank and the literal text "null", so a serialized
            // null never appears as a fallback message.
            if (!live.sensorError.isNullOrBlank() && live.sensorError != "null") {
                Spacer(Modifier.height(10.dp))
                Text("传感器回退：${live.sensorError}", color = warn, fontSize = 11.sp)
            }
        } else {
            Text("暂无实时数据", color = textSub, fontSize = 12.sp)
        }
    }
}

/**
 * Every field value arrives as a parameter and every edit goes back through a callback, so
 * FanScreen stays the single owner of form data. Only saving, msg and saveError live here, and
 * they are passed by reference into saveCurveFromForm.
 */
@Composable
private fun ConfigCard(
    mode: String,
    zoneText: String,
    rampText: String,
    fixedPctText: String,
    rows: List<CurveRow>,
    chargeBoost: Boolean,
    chargeDutyText: String,
    chargeWireless: Boolean,
    configReady: Boolean,
    onMode: (String) -> Unit,
    onZone: (String) -> Unit,
    onRamp: (String) -> Unit,
    onFixedPct: (String) -> Unit,
    onChargeBoost: (Boolean) -> Unit,
    onChargeDuty: (String) -> Unit,
    onChargeWireless: (Boolean) -> Unit,
    onRowChange: (Int, CurveRow) -> Unit,
) {
    // Kept as MutableState objects rather than delegated vars, so the suspend save function can
    // flip the button state and post its result directly.
    val saving = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    val saveError = remember { mutableStateOf(false) }
    // This scope is tied to this composable, so a save in progress is cancelled if the card leaves
    // the composition.
    val scope = rememberCoroutineScope()

    // 图表只显示可解析且转速在 0~98 的节点
    val points = rows.mapNotNull { r ->
        val t = r.tempText.trim().toDoubleOrNull()
        val p = r.pctText.trim().toIntOrNull()
        // Rows that fail parsing or fall outside 0..98 are left out of the chart, but the table
        // below still shows them. For example, ("45", "120") is skipped here and reported only by
        // validate on save. Temperature range and order are not checked for the chart.
        if (t != null && p != null && p >= 0 && p < 99) t to p else null
    }

    ToolCard(title = "转速控制") {
        Text("控制模式", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching mode only changes which editor is shown. The hidden editor keeps its text,
            // and only the active mode's fields are validated and saved.
            ModeChip("曲线（按温度插值）", mode == "curve", Modifier.weight(1f)) { onMode("curve") }
            ModeChip("固定（恒定转速）", mode == "fixed", Modifier.weight(1f)) { onMode("fixed") }
        }

        Spacer(Modifier.height(12.dp))
        Text("温度传感器 zone", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // validate accepts either a name or a number here, as long as the trimmed text is
        // non-empty and contains no whitespace, double quote or colon.
        OutlinedTextField(
            value = zoneText, onValueChange = onZone, modifier = Modifier.fillMaxWidth(),
            label = { Text("zone") },
            singleLine = true,
        )
        Text("推荐填名称，跨重启稳定；编号重启后可能变", color = textSub, fontSize = 11.sp)

        Spacer(Modifier.height(12.dp))
        if (mode == "curve") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("温度-转速曲线", modifier = Modifier.weight(1f),
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("温度严格递增 · 转速 0~98%", color = textSub, fontSize = 10.sp)
            }
            Spacer(Modifier.height(4.dp))
            CurveChart(points)
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(Modifier.width(38.dp))
                Text("温度 (°C)", modifier = Modifier.weight(1f), color = textSub, fontSize = 11.sp)
                Text("转速 (%)", modifier = Modifier.weight(1f), color = textSub, fontSize = 11.sp)
            }
            // Rows are addressed by index. Each edit replaces row i with a copy carrying the new
            // text, so this screen never changes the row count.
            rows.forEachIndexed { i, row ->
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("节点${i + 1}", modifier = Modifier.width(38.dp),
                        color = textSub, fontSize = 11.sp)
                    // Temperature uses the Decimal keyboard because validate parses it as Double.
                    // The percentage field below uses the Number keyboard because it is parsed as
                    // Int.
                    OutlinedTextField(
                        value = row.tempText,
                        onValueChange = { onRowChange(i, row.copy(tempText = it)) },
                        modifier = Modifier.weight(1f),
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                        label = { Text("°C") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = row.pctText,
                        onValueChange = { onRowChange(i, row.copy(pctText = it)) },
                        modifier = Modifier.weight(1f),
                        textStyle = androidx.compose.ui.text.TextStyle(fontSize = 13.sp),
                        label = { Text("%") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
            }
        } else {
            Text("固定转速", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = fixedPctText, onValueChange = onFixedPct,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("转速") },
                suffix = { Text("%") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Text("恒定写 pwm_duty，按爬升步进平滑", color = textSub, fontSize = 11.sp)
        }

        Spacer(Modifier.height(12.dp))
        Text("爬升步进", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Ramp is required in both modes and must parse to 0..98 before any save goes through.
        OutlinedTextField(
            value = rampText, onValueChange = onRamp, modifier = Modifier.fillMaxWidth(),
            label = { Text("步进") },
            suffix = { Text("%") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )

        Spacer(Modifier.height(14.dp))
        Text("充电提速", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("充电时提高转速", modifier = Modifier.weight(1f), fontSize = 13.sp)
            Switch(checked = chargeBoost, onCheckedChange = onChargeBoost)
        }
        // Charge duty is validated even when charge boost is switched off, so it must hold 0..98
        // for any save.
        OutlinedTextField(
            value = chargeDutyText, onValueChange = onChargeDuty,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("充电转速") },
            suffix = { Text("%") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("包含无线充电", modifier = Modifier.weight(1f), fontSize = 13.sp)
            Switch(checked = chargeWireless, onCheckedChange = onChargeWireless)
        }

        Spacer(Modifier.height(14.dp))
        // The click captures the parameter values of the current composition. enabled turns false
        // while saving, so a second tap cannot start another save until busy is cleared.
        BrightBtn(
            label = "保存配置",
            enabled = configReady && !saving.value,
            onClick = {
                scope.launch {
                    saveCurveFromForm(
                        mode, zoneText, rampText, fixedPctText, rows, chargeDutyText,
                        chargeBoost, chargeWireless, saving, msg, saveError,
                    )
                }
            },
        )
        SaveStatus(msg.value, saveError.value)
    }
}

// ---------- 子组件 ----------

@Composable
private fun ModeChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Background and text color are the only selection cue. Tapping the already selected chip
    // simply reports the same mode again.
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) com.welsalio.toolbox.ui.theme.primary else Color(0xFFEEF1F7))
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        color = if (selected) Color.White else com.welsalio.toolbox.ui.theme.textSub,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun SaveStatus(msg: String?, isError: Boolean) {
    // Nothing is drawn while msg is null. saveCurveFromForm sets it to null at the start of each
    // save, so the previous result disappears as soon as a new save begins.
    if (msg != null) {
        Text(
            msg,
            modifier = Modifier.padding(top = 10.dp),
            color = if (isError) danger else Color(0xFF16A34A),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun BrightBtn(label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the click modifier is omitted entirely and the background drops to 30% alpha,
    // so taps do nothing.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(
                if (enabled) com.welsalio.toolbox.ui.theme.primary
                else com.welsalio.toolbox.ui.theme.primary.copy(alpha = 0.3f),
            )
            .padding(vertical = 12.dp)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

/** 校验表单 → 收集曲线参数并保存 → 写入提示。 */
internal suspend fun saveCurveFromForm(
    mode: String,
    zoneText: String,
    rampText: String,
    fixedPctText: String,
    rows: List<CurveRow>,
    chargeDutyText: String,
    chargeBoost: Boolean,
    chargeWireless: Boolean,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
) {
    // Sets busy and clears the old message before validation, so the button stays disabled and no
    // stale result shows during the whole run.
    busy.value = true; msg.value = null
    val (ok, errs) = validate(mode, zoneText, rampText, fixedPctText, rows, chargeDutyText)
    // On failure, every message is joined with the full-width semicolon and shown as an error, and
    // saveCurveConfig is never called.
    if (!ok) { msg.value = errs.joinToString("；"); msgErr.value = true; busy.value = false; return }
    msgErr.value = false
    // After validate passes, these parses always succeed, so the fallbacks 0 and 35 are not
    // reached on this path. The same holds for the fixed percentage below.
    val ramp = rampText.trim().toIntOrNull() ?: 0
    val chargeDuty = chargeDutyText.trim().toIntOrNull() ?: 35
    // Fixed mode sends its percentage with an empty point list. Curve mode sends 0 as the fixed
    // percentage together with the parsed points.
    val r = if (mode == "fixed") {
        FanController.saveCurveConfig(
            mode, zoneText.trim(), ramp,
            fixedPctText.trim().toIntOrNull() ?: 0, emptyList(),
            chargeBoost, chargeDuty, chargeWireless
        )
    } else {
        // validate has already rejected any unparsable row, so every row reaches this list, in
        // table order.
        val pts = rows.mapNotNull { row ->
            val t = row.tempText.trim().toDoubleOrNull() ?: return@mapNotNull null
            val p = row.pctText.trim().toIntOrNull() ?: return@mapNotNull null
            t to p
        }
        FanController.saveCurveConfig(
            mode, zoneText.trim(), ramp, 0, pts,
            chargeBoost, chargeDuty, chargeWireless
        )
    }
    // On success, the Result's value becomes the message. On failure, the exception message is
    // used, or "保存失败" when that message is null.
    msg.value = r.getOrElse { it.message ?: "保存失败" }
    // The error flag follows the Result, so SaveStatus colors a failed save with danger and a
    // successful one green.
    msgErr.value = r.isFailure
    busy.value = false
}

/**
 * Builds fresh CurveRow text from DEFAULT_CURVE, formatting each temperature through tempText.
 */
private fun defaultRows() = DEFAULT_CURVE.map { (t, p) -> CurveRow(tempText(t), p.toString()) }

/**
 * Whole values drop ".0", so 38.0 gives "38". Fractional values keep Double's own text, so 42.5
 * gives "42.5".
 */
private fun tempText(t: Double): String = if (t == t.toInt().toDouble()) t.toInt().toString() else t.toString()

/** 配置校验：返回 (合法, 错误列表) */
private fun validate(
    mode: String,
    zoneText: String,
    rampText: String,
    fixedPctText: String,
    rows: List<CurveRow>,
    chargeDutyText: String,
): Pair<Boolean, List<String>> {
    // Collects every problem instead of stopping at the first, so one message lists all invalid
    // fields.
    val errors = mutableListOf<String>()
    val ramp = rampText.trim().toIntOrNull()
    // An unparsable ramp and an out-of-range ramp produce the same single message. The check is
    // inclusive, so 0 and 98 both pass.
    if (ramp == null || ramp !in 0..98) errors += "爬升步进需 0~98%"
    val duty = chargeDutyText.trim().toIntOrNull()
    if (duty == null || duty !in 0..98) errors += "充电转速需 0~98%"
    val zone = zoneText.trim()
    // The zone is checked after trimming. It fails if empty or if it contains any whitespace,
    // double quote or colon. For example, "thermal zone" fails and "quiet_therm" passes.
    if (zone.isEmpty() || Regex("""[\s":]""").containsMatchIn(zone)) errors += "传感器 zone 无效（不能含空格/引号/冒号）"

    if (mode == "fixed") {
        val pct = fixedPctText.trim().toIntOrNull()
        if (pct == null || pct !in 0..98) errors += "固定转速需 0~98%"
    } else {
        // Parsed once up front, so the range loop and the ordering loop see the same null entries.
        val temps = rows.map { it.tempText.trim().toDoubleOrNull() }
        val pcts = rows.map { it.pctText.trim().toIntOrNull() }
        // Temperature must lie in 0.0..100.0 inclusive and the percentage in 0..98. One row can
        // add up to two messages, one per field.
        rows.forEachIndexed { i, _ ->
            if (temps[i] == null) errors += "节点${i + 1} 温度无效"
            else if (temps[i]!! < 0.0 || temps[i]!! > 100.0) errors += "节点${i + 1} 温度需 0~100℃"
            if (pcts[i] == null) errors += "节点${i + 1} 转速无效"
            else if (pcts[i]!! !in 0..98) errors += "节点${i + 1} 转速需 0~98%"
        }
        // Only neighbouring rows that both parse are compared. For example, temps 40 then 40 give
        // "节点2 温度需大于节点1". A null row skips both comparisons it belongs to, though it is still
        // reported as invalid above.
        for (i in 1 until rows.size) {
            val prev = temps[i - 1]; val cur = temps[i]
            if (prev != null && cur != null && cur <= prev) {
                errors += "节点${i + 1} 温度需大于节点${i}"
            }
        }
    }
    // ok is true exactly when no message was added.
    return errors.isEmpty() to errors
}
