package com.welsalio.toolbox.data.model

/** Uyku Modu kartının durumu. */
data class SleepToolsState(
    val config: SleepConfig? = null,
    val error: String? = null,
)
