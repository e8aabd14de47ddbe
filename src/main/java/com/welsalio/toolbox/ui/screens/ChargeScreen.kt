package com.welsalio.toolbox.ui.screens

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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.RootShell
import com.welsalio.toolbox.data.model.ChargeState
import com.welsalio.toolbox.data.model.ChargeStatus
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.ToolCard
import kotlin.Result
import kotlinx.coroutines.launch

/**
 * Each key is what applyChargePreset receives, paired with its display label; list order is button
 * order.
 */
private val CHARGE_MODES = listOf(
    "balance" to "均衡", "cool" to "冷却", "fast" to "极速", "fast_cooler" to "极速散热",
)

/**
 * An unknown mode key is shown as is; "fast" gives its label, an unlisted "eco" stays "eco".
 */
private fun modeName(mode: String): String = CHARGE_MODES.firstOrNull { it.first == mode }?.second ?: mode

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

/** Current charge mode with buttons to switch it; a switch is confirmed in a dialog first. */
@Composable
private fun BatteryCard(state: ChargeState) {
    // Status is null unless the module is Ready, which keeps every mode button disabled.
    val status = (state.status as? ModuleState.Ready<ChargeStatus>)?.data
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var requestedMode by remember { mutableStateOf<String?>(null) }
    var applyResult by remember { mutableStateOf<Result<String>?>(null) }
    var pendingMode by remember { mutableStateOf<String?>(null) }
    // The locally requested mode wins over the reported one, so the chosen button lights up as
    // soon as the dialog is confirmed, before the status shows the new mode.
    val effectiveMode = requestedMode ?: status?.mode
    // Drop the local request once the reported mode has caught up with it
    LaunchedEffect(status?.mode, requestedMode) { if (status?.mode == requestedMode) requestedMode = null }
    ToolCard(highlight = true) {
        Text(
            modeName(effectiveMode ?: "--"),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        )
        // Success shows the returned text in the muted colour, failure in the error colour.
        applyResult?.let { r ->
            Text(
                r.getOrElse { it.message ?: "失败" },
                color = if (r.isFailure) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CHARGE_MODES.forEach { (k, n) ->
                Button(
                    onClick = { pendingMode = k },
                    enabled = !busy && status != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (k == effectiveMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (k == effectiveMode) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) { Text(n, fontSize = 12.sp) }
            }
        }
    }
    // Confirmation before the selected mode is applied
    val pending = pendingMode
    if (pending != null) {
        // Pending is a captured local, so the confirm handler still applies that mode after
        // pendingMode is cleared.
        AlertDialog(
            onDismissRequest = { pendingMode = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingMode = null
                    requestedMode = pending
                    scope.launch {
                        // Busy disables all mode buttons while the preset is being applied, so a
                        // second switch cannot start meanwhile.
                        busy = true
                        // The result stays on the card until the next apply replaces it; a failure
                        // without a message shows the fallback text.
                        applyResult = RootShell.applyChargePreset(pending)
                        busy = false
                    }
                }) { Text("${modeName(effectiveMode ?: "--")} → ${modeName(pending)}") }
            },
            dismissButton = { TextButton(onClick = { pendingMode = null }) { Text("取消") } },
            title = { Text("切换充电模式") },
            text = { Text("确定切换充电模式？") },
        )
    }
}
