/*
 * Holds one memory snapshot, with RAM and swap in KB and ZRAM in bytes, and works out used amounts
 * and usage ratios each time they are read.
 */
package com.welsalio.toolbox.data

import kotlin.ranges.coerceAtLeast

// 内存（KB）+ Swap（KB）+ ZRAM（字节）
data class MemoryStats(
    val totalKb: Long = 0L,
    val availKb: Long = 0L,
    val swapTotalKb: Long = 0L,
    val swapFreeKb: Long = 0L,
    // ZRAM 指标
    val zramOrigBytes: Long = 0L,
    val zramComprBytes: Long = 0L,
    val zramMemUsedBytes: Long = 0L,
    val zramAlgo: String = "",
) {
    /**
     * Clamped at zero, so an availKb larger than totalKb gives 0 instead of a negative value.
     */
    val usedKb: Long get() = (totalKb - availKb).coerceAtLeast(0L)
    val swapUsedKb: Long get() = (swapTotalKb - swapFreeKb).coerceAtLeast(0L)
    /**
     * A zero total, as in the default, gives 0f instead of dividing by zero; 8000000 KB total with
     * 2000000 KB used gives 0.25.
     */
    val ramRatio: Float get() = if (totalKb > 0) usedKb.toFloat() / totalKb else 0f
    val swapRatio: Float get() = if (swapTotalKb > 0) swapUsedKb.toFloat() / swapTotalKb else 0f
    // ZRAM 压缩比（orig/compr）
    val comprRatio: Float get() = if (zramComprBytes > 0) zramOrigBytes.toFloat() / zramComprBytes else 0f
}
