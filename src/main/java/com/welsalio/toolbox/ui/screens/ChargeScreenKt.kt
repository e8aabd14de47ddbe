package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ChargeController
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Switches the charge mode of the battery card unless a switch is already running or the
// mode is unchanged; the outcome is recorded and, on success, the requested mode is kept.
private fun batteryCardSwitchMode(
    currentMode: String,
    scope: CoroutineScope,
    switching: MutableState<Boolean>,
    modeResult: MutableState<Result<String>?>,
    requestedMode: MutableState<String>,
    mode: String
) {
    // Calls made during a running switch or with the current mode do nothing and record no result.
    if (!switching.value && mode != currentMode) {
        scope.launch {
            switching.value = true
            val result = ChargeController.setMode(mode)
            modeResult.value = result
            val current = modeResult.value
            if (current != null && current.isSuccess) {
                // A failed result leaves the previous requested mode in place.
                requestedMode.value = mode
            }
            // Cleared whether the returned result succeeded or failed.
            switching.value = false
        }
    }
}
