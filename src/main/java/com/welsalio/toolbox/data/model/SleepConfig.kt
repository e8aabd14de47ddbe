package com.welsalio.toolbox.data.model

/** Sleep mode config. */
data class SleepConfig(
    val enabled: Boolean = false,
    val start: String = "22:00",
    val end: String = "07:00",
    val screenOffMinutes: Int = 10,
    val governor: String = "conservative",
)
