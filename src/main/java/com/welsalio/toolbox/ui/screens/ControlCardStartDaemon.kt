/*
 * Starts the daemon through WifiController and publishes the outcome text and error flag, holding
 * busy meanwhile.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.WifiController

internal suspend fun controlCardStartDaemon(
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
) {
    busy.value = true
    // Clears the previous message before the call.
    msg.value = null
    val r = WifiController.startDaemon()
    msg.value = r.getOrNull() ?: (r.exceptionOrNull()?.message ?: "操作失败")
    msgErr.value = r.isFailure
    busy.value = false
}
