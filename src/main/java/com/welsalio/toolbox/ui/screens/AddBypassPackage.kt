/*
 * Suspends on the controller's bypass-package add with the busy flag raised, stores its Result as
 * status, then sets showAddState false.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ChargeController

internal suspend fun addBypassPackage(
    pkg: String,
    busyState: MutableState<Boolean>,
    statusState: MutableState<Result<String>?>,
    showAddState: MutableState<Boolean>,
) {
    busyState.value = true
    statusState.value = ChargeController.addBypassPackage(pkg)
    busyState.value = false
    showAddState.value = false
}
