/*
 * Validates the three global text fields and, only if all pass, builds a WifiConfig and saves it
 * via WifiController, reporting the outcome in msg and msgErr.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.WifiConfig
import com.welsalio.toolbox.data.source.WifiController

internal suspend fun globalConfigCardSave(
    scanIntervalText: String,
    rssiThrText: String,
    weakThrText: String,
    buildConfig: () -> WifiConfig,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
) {
    busy.value = true
    msg.value = null
    // buildConfig is deferred until the raw text passes checks.
    val errs = validateGlobal(scanIntervalText, rssiThrText, weakThrText)
    if (errs.isNotEmpty()) {
        msg.value = errs.joinToString("；")
        msgErr.value = true
        // Reset busy here, since this return skips the final reset.
        busy.value = false
        return
    }
    val config = buildConfig()
    val r = WifiController.saveConfig(config)
    msg.value = r.getOrNull() ?: (r.exceptionOrNull()?.message ?: "保存失败")
    msgErr.value = r.isFailure
    busy.value = false
}
