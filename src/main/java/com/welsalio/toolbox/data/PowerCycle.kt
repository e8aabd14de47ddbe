/*
 * One power-history cycle with its time span, battery levels, mAh, average watts, standby time and
 * per-app entries; durationMs is clamped at zero.
 */
package com.welsalio.toolbox.data

data class PowerCycle(
    val since: Long,
    val until: Long,
    val battStart: Int,
    val battEnd: Int,
    val mah: Double,
    val avgW: Double,
    val standbyMs: Long,
    val apps: List<CycleApp>,
) { val durationMs: Long get() = (until - since).coerceAtLeast(0) }
