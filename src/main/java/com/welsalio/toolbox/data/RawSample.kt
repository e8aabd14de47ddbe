package com.welsalio.toolbox.data

/**
 * One raw reading; cpuTotal is nullable, so readers must handle a missing pair.
 */
private data class RawSample(
    val currentMa: Int,
    val voltageV: Double,
    val powerW: Double,
    val charging: Boolean,
    val fgPkg: String,
    val cpuTotal: Pair<Long, Long>?,
)
