/*
 * Removes a bypass package through the controller, keeping the busy flag true while the call
 * suspends and publishing its Result as status.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ChargeController

internal suspend fun removeBypassPackage(pkg: String, busyState: MutableState<Boolean>, statusState: MutableState<Result<String>?>) {
    busyState.value = true
    statusState.value = ChargeController.removeBypassPackage(pkg)
    busyState.value = false
}
