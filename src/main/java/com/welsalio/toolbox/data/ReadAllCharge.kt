/*
 * Returns whatever ChargeSource.readAll() yields, suspending until it completes, with no
 * transformation.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.data.model.ChargeState
import com.welsalio.toolbox.data.source.ChargeSource

internal suspend fun readAllCharge(): ChargeState = ChargeSource.readAll()
