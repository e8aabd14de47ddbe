package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.ChargeStatus
import com.welsalio.toolbox.ui.components.ModePills
import com.welsalio.toolbox.ui.components.Ring
import com.welsalio.toolbox.ui.components.StatTile
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import top.yukonga.miuix.kmp.basic.Text

// Content of the battery card. Uses these members declared elsewhere in the file:
//   private val CHARGE_MODES: List<Pair<String, String>>
//   private fun modeName(mode: String): String
//   private fun onChargeModeSelected(state: MutableState<*>, s: String, scope: CoroutineScope, state1: MutableState<*>, state2: MutableState<*>, state3: MutableState<*>, mode: String)
//   @Composable private fun SaveStatus(result: Result<String>?)
@Composable
private fun ColumnScope.BatteryCardContent(
    current: String,
    scope: CoroutineScope,
    status: ChargeStatus?,
    busy: MutableState<Boolean>,
    selectState: MutableState<*>,
    saveResult: MutableState<Result<String>?>,
    extraState: MutableState<*>,
) {
    val t0 = status?.tempTenths
    // With no status the ring draws at 0 while its label reads "--".
    val soc = status?.soc ?: 0
    val socText = status?.soc?.let { "$it%" } ?: "--"
    // An unknown charging flag reads as not charging.
    val stateText = if (status?.charging == true) "充电中" else "未充电"
    // Temperature is in 0.1°C and integer division truncates, so 456 shows as "45" rather than
    // rounding to 46.
    val tempC = t0?.let { (it / 10).toString() } ?: "--"
    // Power is in 0.1 W and is shown with one decimal, for example 123 becomes "12.3". Locale.US
    // keeps the decimal point a dot whatever the device locale.
    val power = status?.powerDw?.let { "%.1f".format(Locale.US, it / 10.0) } ?: "--"
    val actual = status?.actualMa?.toString() ?: "--"

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A missing temperature counts as 0, so the ring stays primary-coloured.
        Ring(
            progress = soc.toFloat(),
            centerTop = socText,
            centerBottom = stateText,
            size = 84.dp,
            // 温度单位为 0.1°C：48°C 起红色，42°C 起黄色
            color = when {
                (t0 ?: 0) >= 480 -> danger
                (t0 ?: 0) >= 420 -> warn
                else -> primary
            }
        )
        Spacer(Modifier.width(18.dp))
        // The stat grid takes whatever width is left after the 84dp ring and 18dp gap.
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
                StatTile(
                    label = "当前模式",
                    value = status?.mode?.let { modeName(it) } ?: "--",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    // While busy, the pills below get a null onSelect so no second switch starts. The callback is
    // re-remembered when current changes because it captures current.
    Spacer(Modifier.height(16.dp))

    // ── 模式 pill ───────────────────────────────
    ModePills(
        options = CHARGE_MODES,
        current = current,
        onSelect = if (busy.value) null else remember(current, scope) {
            { mode: String ->
                onChargeModeSelected(selectState, current, scope, busy, saveResult, extraState, mode)
            }
        },
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = "切换后状态约 10 秒刷新，守护进程最迟约 50 秒加载",
        color = textSub,
        fontSize = 11.sp
    )

    // ── 存盘状态 ────────────────────────────────────
    SaveStatus(saveResult.value)
}
