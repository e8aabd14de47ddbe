/*
 * Returns the view model's detectInstalled strings unchanged, for loadInitial's concurrent loads.
 */
package com.welsalio.toolbox.data

internal suspend fun loadInstalledModules(model: ToolboxViewModel): List<String> = model.detectInstalled()
