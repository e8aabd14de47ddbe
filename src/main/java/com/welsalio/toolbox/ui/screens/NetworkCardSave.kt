/*
 * Validates the edited network list, then builds and saves the full WifiConfig via WifiController,
 * with busy held and the outcome written to msg and msgErr.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.WifiConfig
import com.welsalio.toolbox.data.source.WifiController

internal suspend fun networkCardSave(
    networks: List<NetworkEdit>,
    buildConfig: () -> WifiConfig,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
) {
    busy.value = true
    msg.value = null
    val errs = validateNetworks(networks)
    if (errs.isNotEmpty()) {
        // Every validation error is shown at once, joined by a full-width semicolon.
        msg.value = errs.joinToString("；")
        msgErr.value = true
        busy.value = false
        return
    }
    val config = buildConfig()
    val r = WifiController.saveConfig(config)
    msg.value = r.getOrNull() ?: (r.exceptionOrNull()?.message ?: "保存失败")
    msgErr.value = r.isFailure
    busy.value = false
}
