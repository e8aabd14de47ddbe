/*
 * One point of a charge history sample list; every field defaults to zero.
 */
package com.welsalio.toolbox.data.model

data class ChargeHistorySample(
    val relSec: Int = 0,
    val powerW: Double = 0.0,
    val tempC: Double = 0.0,
)
