package com.welsalio.toolbox.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.ChargeState
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.textSub
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import top.yukonga.miuix.kmp.basic.Text

// Fast charging modes need a confirmation first; every other mode is switched right away.
private fun batteryCardSelectMode(
    selectedMode: MutableState<String?>,
    currentMode: String?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    lastMessage: MutableState<String?>,
    mode: String,
) {
    // Only "fast" and "fast_cooler" wait for confirmation through selectedMode; any other mode is
    // switched immediately.
    if (mode != "fast" && mode != "fast_cooler") {
        batteryCardSwitchMode(currentMode, scope, busy, result, lastMessage, mode)
    } else {
        selectedMode.value = mode
    }
}

@Composable
private fun batteryCardSwitchButton(
    currentMode: String?,
    scope: CoroutineScope,
    targetMode: String,
    selectedMode: MutableState<String?>,
    busy: MutableState<Boolean>,
    result: MutableState<Result<String>?>,
    lastMessage: MutableState<String?>,
) {
    // Rebuilt when currentMode, scope or targetMode change, so the click always switches away from
    // the mode shown in this composition.
    val switchToTarget = remember(currentMode, scope, targetMode) {
        {
            // Clearing the selection first closes the pending confirmation before the switch
            // starts.
            selectedMode.value = null
            batteryCardSwitchMode(currentMode, scope, busy, result, lastMessage, targetMode)
        }
    }
    TextButton(
        onClick = switchToTarget,
        content = {
            Text("切换")
        },
    )
}

@Composable
private fun batteryCardResetButton(selectedMode: MutableState<String?>) {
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

@Composable
private fun ChargeDetailCard(charge: ChargeState) {
    ToolCard(title = "充电实时状态") {
        when (val state = charge.status) {
            ModuleState.Loading -> Text("加载中…", fontSize = 12.sp, color = textSub)
            is ModuleState.Error -> Text(state.reason, fontSize = 12.sp, color = textSub)
            is ModuleState.Missing -> Text(state.reason, fontSize = 12.sp, color = textSub)
            is ModuleState.Ready -> {
                val d = state.data
                // Phases other than the two known ones are shown as their raw value.
                val phaseLabel = when (d.phase) {
                    "probe" -> "二分探测"
                    "learned" -> "已学习"
                    else -> d.phase ?: "--"
                }
                ChargeMetricRow("阶段", phaseLabel)
                // Each SOC falls back to "--" separately, e.g. "80% / --".
                ChargeMetricRow("实际 / 有效 SOC", "${d.soc?.let { "$it%" } ?: "--"} / ${d.effectiveSoc?.let { "$it%" } ?: "--"}")
                // Locale.US keeps a dot as the decimal separator on any device, e.g. 12.345 gives
                // "12.3 mAh".
                ChargeMetricRow("额外电量", d.extraMah?.let { String.format(Locale.US, "%.1f mAh", it) } ?: "--")
                ChargeMetricRow("当前爬升电流", d.climbMa?.let { "$it mA" } ?: "--")
                ChargeMetricRow("已学习电流", d.learnedMa?.let { "$it mA" } ?: "--")
                ChargeMetricRow("当前限流", d.limitMa?.let { "$it mA" } ?: "--")
                ChargeMetricRow(
                    "夜间限流",
                    when (d.nightActive) {
                        true -> "生效 · ${d.nightLimitMa?.let { "$it mA" } ?: "--"}"
                        // With no night limit set, the " · 设定 … mA" part is dropped entirely,
                        // leaving just "未生效".
                        false -> "未生效${d.nightLimitMa?.let { " · 设定 $it mA" } ?: ""}"
                        null -> "--"
                    },
                )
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
