package com.welsalio.toolbox.data.model

/** State of the sleep mode card. */
data class SleepToolsState(
    val config: SleepConfig? = null,
    val error: String? = null,
)
