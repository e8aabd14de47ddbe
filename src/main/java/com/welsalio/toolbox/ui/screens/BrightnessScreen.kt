/*
 * A Compose screen for the automatic brightness guard. It shows the guard's running state, the
 * current brightness, the brightness mode and the log tail from BrightnessState, and lets the user
 * start or stop the guard and save a minimum brightness. The floor is edited as percent text held
 * in BrightnessScreen and passed to both StatusCard and ConfigCard, so a start uses the typed
 * value even before it is saved. Each card keeps its own busy and message state and runs
 * BrightnessController calls in a coroutine. The helpers at the bottom convert between device
 * values (0-255) and the UI's 1-50 percent.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.data.model.BrightnessState
import com.welsalio.toolbox.data.model.BrightnessStatus
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.source.BrightnessController
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.ReadOnlyBar
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import top.yukonga.miuix.kmp.basic.Text

/** 自动亮度页面：状态与日志来自 [BrightnessState]；启停与保存走 [BrightnessController]。 */
@Composable
fun BrightnessScreen(state: BrightnessState) {
    val data = (state.master as? ModuleState.Ready)?.data
    // 亮度值 0-255，UI 以百分比表示
    var floorText by remember { mutableStateOf(pctText(data?.floor)) }
    // One-shot guard: once the field has been filled from real data, later status refreshes no
    // longer overwrite what the user typed.
    var inited by remember { mutableStateOf(false) }
    // 首次拿到状态时用实际下限初始化输入框
    LaunchedEffect(data) {
        // Also covers the first composition when data was still null and the field fell back to
        // the default "12".
        if (!inited && data != null) {
            floorText = pctText(data.floor)
            inited = true
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        ModuleBanner(state.master)
        StatusCard(state.master, floorText)
        Spacer(Modifier.height(14.dp))
        // The text is hoisted here so StatusCard's start button and ConfigCard's save button read
        // the same unsaved value.
        ConfigCard(floorText) { floorText = it }
        Spacer(Modifier.height(14.dp))
        LogCard(state.logTail)
    }
}

@Composable
private fun StatusCard(master: ModuleState<BrightnessStatus>, floorText: String) {
    val st = (master as? ModuleState.Ready)?.data
    // A null or non-Ready status counts as not running, so the button offers to start.
    val running = st?.running == true
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    ToolCard(highlight = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (running) "守护运行中" else "守护已停止",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    if (running) "解锁后自动校正并维持亮度下限" else "未运行（可点击下方按钮启动）",
                    fontSize = 12.sp,
                    color = textSub,
                )
            }
            Badge(if (running) "运行中" else "未运行", if (running) BadgeTone.Green else BadgeTone.Orange)
        }

        Spacer(Modifier.height(14.dp))
        // Maps the device value to a bar fraction, e.g. 64 → 25.1; a missing reading shows an
        // empty bar and "--".
        val nowPct = st?.current?.let { (it * 100f / 255f).coerceIn(0f, 100f) } ?: 0f
        ReadOnlyBar(
            label = "当前亮度",
            valueText = st?.current?.let { "$it / 255" } ?: "--",
            pct = nowPct,
            minLabel = "0",
            maxLabel = "255",
        )
        Spacer(Modifier.height(10.dp))
        // Only mode 1 shows as automatic; any other value, including null, shows as manual.
        KVRow("亮度模式", if (st?.mode == 1) "自动" else "手动")
        SaveStatus(msg)
        Spacer(Modifier.height(14.dp))

        BrightBtn(if (running) "停止守护" else "启动守护", enabled = !busy) {
            scope.launch {
                // busy removes the button's click handler until the call returns, so a second tap
                // can't start a second call.
                busy = true; msg = null
                // The running value captured when the composable last drew decides the action, not
                // a fresh read.
                val r = if (running) {
                    BrightnessController.stopDaemon()
                } else {
                    // Unsaved input is parsed and clamped the same way as a save, e.g. "abc" → 12%
                    // → 31.
                    BrightnessController.startDaemon(floorValue(parseFloorPct(floorText)))
                }
                // Shows the success text, else the exception message, else a fallback that
                // contains the failure marker, so SaveStatus colours it red.
                msg = r.getOrNull() ?: r.exceptionOrNull()?.message ?: "操作失败"
                busy = false
            }
        }
    }
}

@Composable
private fun ConfigCard(floorText: String, onFloorText: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    ToolCard(title = "亮度配置") {
        Text("最低亮度", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = floorText,
            onValueChange = onFloorText,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("1-50") },
            suffix = { Text("%") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Text(
            "自动亮度低于该值即拉高，点「保存配置」生效",
            fontSize = 11.sp,
            color = textSub,
        )
        Spacer(Modifier.height(12.dp))
        Text("每次解锁后进行一次自动亮度校正并应用下限。", fontSize = 14.sp, color = textSub)
        Spacer(Modifier.height(14.dp))

        BrightBtn("保存配置", enabled = !busy) {
            scope.launch {
                busy = true; msg = null
                // For example, "80" → 50 and "0" → 1.
                val pct = parseFloorPct(floorText)   // 防非数字；夹到 1..50%
                // Writes the clamped percent back so the field shows exactly what was saved.
                onFloorText(pct.toString())          // 同步回规范值
                msg = saveResult(BrightnessController.saveFloor(floorValue(pct)))
                busy = false
            }
        }
        SaveStatus(msg)
    }
}

@Composable
private fun LogCard(logTail: String?) {
    ToolCard(title = "日志尾部", right = "仅展示") {
        // trimEnd drops a trailing newline so no blank last line appears; a null tail gives an
        // empty list and the placeholder.
        val lines = logTail?.trimEnd()?.lines().orEmpty()
        if (lines.isEmpty()) {
            Text(
                "无日志（守护未运行或尚未写日志）",
                fontSize = 12.sp,
                color = textSub,
            )
        } else {
            Column {
                // Only the last 24 lines show, each cut to one line with an ellipsis.
                lines.takeLast(24).forEach { l ->
                    Text(
                        l,
                        fontSize = 10.5.sp,
                        color = textSub,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 15.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun SaveStatus(message: String?) {
    // No message means nothing is drawn, so the space only appears after an action.
    val m = message ?: return
    // The colour comes from the text: any message containing the failure marker is red, everything
    // else green.
    Text(
        m,
        fontSize = 12.sp,
        color = if (m.contains("失败")) danger else Color(0xFF16A34A),
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 10.dp),
    )
}

@Composable
private fun BrightBtn(label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the box is dimmed to 30% alpha and gets no clickable modifier, so taps do
    // nothing.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (enabled) primary else primary.copy(alpha = 0.3f))
            .padding(vertical = 12.dp)
            .then(if (enabled) Modifier.clickable { onClick() } else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
    }
}

// ── 单位换算（手机 0-255 ↔ UI 百分比 1-50%）──
private fun pctText(floor: Int?): String =
    floor?.let { (it * 100f / 255f).roundToInt().coerceIn(1, 50).toString() } ?: "12"
/**
 * Non-numeric or blank text falls back to 12%, and numbers are clamped to 1..50.
 */
private fun parseFloorPct(text: String): Int =
    text.toIntOrNull()?.coerceIn(1, 50) ?: 12
/**
 * Percent to device value, e.g. 12 → 30.6 → 31 and 50 → 127.5 → 128, which is why the upper clamp
 * is 128. pctText runs the other way (30 → 11.76 → 12), so a round trip can shift the value by one
 * step.
 */
private fun floorValue(pct: Int): Int =
    (pct * 255f / 100f).roundToInt().coerceIn(1, 128)

/**
 * A success returns the controller's own text, and a failure without a message gets a fallback
 * that SaveStatus shows in red.
 */
private fun saveResult(r: Result<String>): String =
    r.getOrElse { it.message ?: "保存失败" }
