/*
 * Exposes FpsRecSource.readAll() inside the module, returning its FpsRecState with nothing added.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.FpsRecState
import com.welsalio.toolbox.data.source.FpsRecSource

internal suspend fun readAllFpsRec(): FpsRecState = FpsRecSource.readAll()
