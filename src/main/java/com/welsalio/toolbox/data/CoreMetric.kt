/*
 * Immutable per-core reading: load, current/min/max frequency in kHz, and optional temperature;
 * history defaults to empty.
 */
package com.welsalio.toolbox.data

data class CoreMetric(
    val index: Int,
    val load: Float,
    val curFreqKhz: Long,
    val minFreqKhz: Long,
    val maxFreqKhz: Long,
    val tempC: Float? = null,
    val history: List<Float> = emptyList(),
)
