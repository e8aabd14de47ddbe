/*
 * Builds a NightChargeConfig from the enabled, start and end states plus the limit, and saves it
 * through the controller with savingState raised. The Result is always stored, but configState
 * becomes Ready only on success, so a failed save keeps the previous config.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.NightChargeConfig
import com.welsalio.toolbox.data.source.ChargeController

internal suspend fun saveNightConfig(
    ma: Int?,
    savingState: MutableState<Boolean>,
    enabledState: MutableState<Boolean>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    saveResultState: MutableState<Result<String>?>,
    configState: MutableState<ModuleState<NightChargeConfig>>,
) {
    savingState.value = true
    val config = NightChargeConfig(
        enabledState.value,
        startState.value,
        endState.value,
        // A missing limit fails the controller's 500~12400 mA check.
        ma ?: 0
    )
    saveResultState.value = ChargeController.saveNightConfig(config)
    // The comparison with true is needed because the stored Result is nullable.
    if (saveResultState.value?.isSuccess == true) {
        configState.value = ModuleState.Ready(config)
    }
    savingState.value = false
}
