/*
 * Models app state as a loading or no-root marker, or a Data snapshot of per-module states.
 */
package com.welsalio.toolbox.data.model

/**
 * 应用状态。`Loading`/`NoRoot` 是标记状态；`Data` 承载各模块独立状态。
 */
sealed interface AppState {
    data object Loading : AppState

    data object NoRoot : AppState

    /**
     * Every field has a default, so Data() is an empty snapshot; only deviceFreqs defaults to
     * null.
     */
    data class Data(
        val installedModules: List<String> = emptyList(),
        val charge: ChargeState = ChargeState(),
        val soc: SocState = SocState(),
        val fan: FanState = FanState(),
        val brightness: BrightnessState = BrightnessState(),
        val fps: FpsRecState = FpsRecState(),
        val system: SystemInfo = SystemInfo(),
        val wifi: WifiState = WifiState(),
        val deviceFreqs: DeviceFreqs? = null,
    ) : AppState
}
