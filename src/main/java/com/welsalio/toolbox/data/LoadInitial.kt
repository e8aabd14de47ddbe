package com.welsalio.toolbox.data

import android.app.Application

import com.welsalio.toolbox.data.model.AppState
import com.welsalio.toolbox.root.RootPermissionStore
import com.welsalio.toolbox.root.RootState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Returns null when root is not Authorized, after setting state to NoRoot.
 */
internal suspend fun CoroutineScope.loadInitial(
    cachedAuthorized: Boolean,
    context: Application,
    model: ToolboxViewModel,
): ToolboxViewModel.InitialLoad? {
    val rootDeferred = async { probeRootState() }
    // Without a cached authorization, wait for the root probe before loading anything.
    if (!RootPermissionStore.shouldLoadBeforeProbe(cachedAuthorized)) {
        if (rootDeferred.await() != RootState.Authorized) {
            RootPermissionStore.markDenied(context)
            model._state.value = AppState.NoRoot
            return null
        }
    }

    val installedDeferred = async { loadInstalledModules(model) }
    val deviceFreqsDeferred = async { loadDeviceFreqs() }
    val dataDeferred = async { loadInitialData(model) }

    // With a cached authorization, the loads above are already running; a failed probe cancels
    // them and returns null.
    if (rootDeferred.await() != RootState.Authorized) {
        listOf(installedDeferred, deviceFreqsDeferred, dataDeferred).forEach { it.cancel() }
        RootPermissionStore.markDenied(context)
        model._state.value = AppState.NoRoot
        return null
    }

    RootPermissionStore.markAuthorized(context)
    // Publish the installed module list early; failures are ignored.
    runCatching { model._state.value = AppState.Data(installedDeferred.await()) }
    // Awaiting a completed Deferred returns its value again, so installedDeferred is reused here.
    return ToolboxViewModel.InitialLoad(
        data = dataDeferred.await(),
        installedModules = installedDeferred.await(),
        deviceFreqs = deviceFreqsDeferred.await(),
    )
}
