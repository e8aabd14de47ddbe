package com.welsalio.toolbox.data.model

/** One telemetry sample. */
data class FpsSample(
    val relSec: Double = 0.0,
    val fps: Double = 0.0,
    val freq: List<Long> = emptyList(),
    val cpuLoad: List<Double> = emptyList(),
    val gpuFreq: Long = 0,
    val gpuLoad: Double = 0.0,
    val tempC: Double? = null,
    val tempBatC: Double? = null,
    val curMa: Double = 0.0,
    val powW: Double = 0.0,
    val fanRpm: Long = 0,
)
