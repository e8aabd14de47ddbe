package com.welsalio.toolbox.data.model

/** 历史记录条目。 */
data class FpsRecord(
    val file: String,
    val epoch: Long = 0,
    val pkg: String = "",
    val durationSec: Int = 0,
    val samples: Int = 0,
    val avgFps: Double? = null,
    val maxFps: Double? = null,
    val minFps: Double? = null,
    val avgTempC: Double? = null,
    val maxTempC: Double? = null,
    val energyWh: Double? = null,
)
