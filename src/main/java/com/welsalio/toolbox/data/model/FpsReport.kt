package com.welsalio.toolbox.data.model

/**
 * 完整报告。
 */
data class FpsReport(
    val pkg: String = "",
    val startEpoch: Long = 0,
    val durationSec: Int = 0,
    val avgFps: Double? = null,
    val maxFps: Double? = null,
    val minFps: Double? = null,
    val avgTempC: Double? = null,
    val maxTempC: Double? = null,
    val energyWh: Double? = null,
    val samples: List<FpsSample> = emptyList(),
)
