/*
 * Holds master brightness state, initially Loading, plus an optional log tail.
 */
package com.welsalio.toolbox.data.model

data class BrightnessState(
    val master: ModuleState<BrightnessStatus> = ModuleState.Loading,
    val logTail: String? = null,
)
