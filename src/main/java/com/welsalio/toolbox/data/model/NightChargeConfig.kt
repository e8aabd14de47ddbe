package com.welsalio.toolbox.data.model

/** Slow-charge schedule. */
data class NightChargeConfig(
    val enabled: Boolean,
    val start: String,
    val end: String,
    val limitMa: Int,
    val delayMinutes: String = "",
)
