/*
 * Pairs config and runtime, each starting as ModuleState.Loading, with an optional log tail.
 */
package com.welsalio.toolbox.data.model

data class WifiState(
    val config: ModuleState<WifiConfig> = ModuleState.Loading,
    val runtime: ModuleState<WifiRuntime> = ModuleState.Loading,
    val logTail: String? = null,
)
