package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.ChargeEnergy
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.AppPickerDialog
import com.welsalio.toolbox.ui.components.StatTile
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textSub
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

// ── Presentation helpers ────────────────────────────────────────────────────

private fun submitLimit(
    scope: CoroutineScope,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
    busyState: MutableState<Boolean>,
) {
    // Blank text, decimals, surrounding spaces and values outside the Int range all give null. In
    // that case a failure result is shown and nothing is launched. Negative numbers still pass.
    val limit = inputState.value.toIntOrNull()
    if (limit == null) {
        resultState.value = Result.failure(IllegalArgumentException("请输入有效限流值"))
        return
    }
    scope.launch { applyBypassLimit(limit, busyState, resultState) }
}

private fun submitEntry(
    scope: CoroutineScope,
    entry: String,
    inputState: MutableState<String>,
    resultState: MutableState<Result<String>?>,
) {
    // The entry is passed on without any check here.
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

@Composable
private fun SaveStatus(result: Result<String>?) {
    // A null result means nothing has been submitted yet, so no status line is drawn.
    if (result == null) return
    val ok = result.isSuccess
    // A failure with no message falls back to a generic text.
    val text = result.fold({ it }, { it.message ?: "操作失败" })
    Text(
        text = text,
        modifier = Modifier.padding(top = 10.dp),
        color = if (ok) Color(0xFF16A34A) else danger,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}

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
                    // Equal weights split the row into three tiles of the same width.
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
