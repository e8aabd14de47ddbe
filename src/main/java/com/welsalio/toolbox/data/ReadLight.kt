package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.AppState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Reads SoC state and uncached system info concurrently and merges them into base.
private suspend fun ToolboxViewModel.readLight(base: AppState.Data): AppState.Data = coroutineScope {
    val socDeferred = async { readLightSoc() }
    val sysDeferred = async { readLightSystem() }
    // Both reads start before either await; a failure cancels the other and rethrows.
    val soc = socDeferred.await()
    val sys = sysDeferred.await()
    base.copy(soc = soc, system = sys)
}
