/*
 * Reads the current app state and the open detail route, and may reset that route to null in
 * place.
 */
package com.welsalio.toolbox.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welsalio.toolbox.data.model.AppState

internal fun appScaffoldDetailRouteEffect(
    stateDelegate: State<AppState>,
    detailRouteDelegate: MutableState<String?>,
) {
    val state = stateDelegate.value
    // A safe cast gives null for any state other than AppState.Data, so those states leave the
    // route untouched.
    val data = state as? AppState.Data
    val detailRoute = detailRouteDelegate.value
    // Close the detail page once its tool is no longer installed
    if (data != null && detailRoute != null && !isInstalledToolRoute(detailRoute, data.installedModules)) {
        detailRouteDelegate.value = null
    }
}
