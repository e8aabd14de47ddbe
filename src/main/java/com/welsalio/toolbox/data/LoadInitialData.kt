/*
 * Builds the initial AppState.Data via the view model's readAll, awaited by loadInitial.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.AppState

internal suspend fun loadInitialData(model: ToolboxViewModel): AppState.Data = model.readAll()
