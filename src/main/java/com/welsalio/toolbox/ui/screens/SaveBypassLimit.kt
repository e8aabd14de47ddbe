/*
 * Sends the ma bypass limit to the controller with busy set during the call, and stores the
 * returned Result as status.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ChargeController

internal suspend fun saveBypassLimit(ma: Int, busyState: MutableState<Boolean>, statusState: MutableState<Result<String>?>) {
    busyState.value = true
    statusState.value = ChargeController.saveBypassLimit(ma)
    busyState.value = false
}
