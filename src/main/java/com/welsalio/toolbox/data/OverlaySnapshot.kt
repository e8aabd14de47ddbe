/*
 * Holds one sample of the foreground app's threads. The defaults describe an empty sample with
 * root available.
 */
package com.welsalio.toolbox.data

data class OverlaySnapshot(
    val rootOk: Boolean = true,
    val pkg: String? = null,
    val threads: List<OverlayThread> = emptyList(),
    val threadCount: Int = 0,
    val coreLoads: List<Float> = emptyList(),
    val error: String? = null,
) {
    val totalPercent: Float get() = threads.sumOf { it.percent.toDouble() }.toFloat()
    /**
     * A thread at 0.05% is left out of activeCount but still counted in totalPercent.
     */
    val activeCount: Int get() = threads.count { it.percent >= 0.1f }
}
