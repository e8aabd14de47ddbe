/*
 * Needs a ToolboxViewModel receiver and returns its readSystemCached() result instead of calling
 * systemReader.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.SystemInfo

internal suspend fun ToolboxViewModel.readAllSystem(): SystemInfo = readSystemCached()
