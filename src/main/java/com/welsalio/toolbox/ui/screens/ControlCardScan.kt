/*
 * Runs one WifiController scan with busy raised, then publishes its result text.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.WifiController

internal suspend fun controlCardScan(
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
) {
    busy.value = true
    msg.value = null
    val r = WifiController.scanOnce()
    // Failure shows the exception message, or fixed fallback text if none.
    msg.value = r.getOrNull() ?: (r.exceptionOrNull()?.message ?: "操作失败")
    msgErr.value = r.isFailure
    busy.value = false
}
