/*
 * Immutable Wi-Fi settings where every field has a default, e.g. weakSignalThreshold -80 sits
 * below rssiThreshold -70.
 */
package com.welsalio.toolbox.data.model

data class WifiConfig(
    val enabled: Boolean = true,
    val scanInterval: Int = 120,
    val rssiThreshold: Int = -70,
    val weakSignalEnabled: Boolean = true,
    val weakSignalThreshold: Int = -80,
    val screenOffSkip: Boolean = false,
    val networks: List<WifiNetwork> = emptyList(),
)
