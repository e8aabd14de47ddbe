/*
 * Makes the same SocSource.readAll() call as readLightSoc, so full and light SoC reads match.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.SocState
import com.welsalio.toolbox.data.source.SocSource

internal suspend fun readAllSoc(): SocState = SocSource.readAll()
