/*
 * Passes FanSource.readAll() through as this package's internal read of the fan state.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.FanState
import com.welsalio.toolbox.data.source.FanSource

internal suspend fun readAllFan(): FanState = FanSource.readAll()
