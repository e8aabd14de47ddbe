/*
 * Awaited by readLight alongside readLightSystem, and performs the same read as readAllSoc.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.SocState
import com.welsalio.toolbox.data.source.SocSource

internal suspend fun readLightSoc(): SocState = SocSource.readAll()
