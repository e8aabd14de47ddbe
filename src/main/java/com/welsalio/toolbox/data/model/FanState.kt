/*
 * Pairs the fan's live status with its curve, each held in its own ModuleState and starting as
 * Loading.
 */
package com.welsalio.toolbox.data.model

data class FanState(
    val live: ModuleState<FanLive> = ModuleState.Loading,
    val curve: ModuleState<FanCurve> = ModuleState.Loading,
)
