/*
 * Calls systemReader.read() itself rather than going through readSystemCached as readAllSystem
 * does.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.SystemInfo

internal suspend fun ToolboxViewModel.readLightSystem(): SystemInfo = systemReader.read()
