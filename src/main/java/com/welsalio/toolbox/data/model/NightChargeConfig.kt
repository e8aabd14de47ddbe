package com.welsalio.toolbox.data.model

/** Yavaş şarj zamanlayıcısı. */
data class NightChargeConfig(
    val enabled: Boolean,
    val start: String,
    val end: String,
    val limitMa: Int,
    val thirdTime: String = "",
)
