package com.welsalio.toolbox.data.model

/** Uyku Modu config'i. */
data class SleepConfig(
    val enabled: Boolean = false,
    val start: String = "22:00",
    val end: String = "07:00",
    val screenOffMinutes: Int = 10,
    val governor: String = "conservative",
)
