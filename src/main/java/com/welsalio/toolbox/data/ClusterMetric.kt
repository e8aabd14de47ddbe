/*
 * Immutable per-cluster reading: member core indices, load, kHz frequencies, and a history that
 * defaults to empty.
 */
package com.welsalio.toolbox.data

data class ClusterMetric(
    val label: String,
    val cores: List<Int>,
    val load: Float,
    val avgFreqKhz: Long,
    val maxFreqKhz: Long,
    val history: List<Float> = emptyList(),
)
