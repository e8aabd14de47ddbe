package com.welsalio.toolbox.data

/**
 * 某 App 的耗电采样聚合。
 *
 * @param pkg 包名
 * @param fgSec 前台累计秒
 * @param samples 采样点数
 * @param avgPowerW 平均功耗 (W)
 * @param mah 估算累计电量 (mAh)
 * @param avgCpuPct 平均 CPU 占用 %
 * @param mahPerHour 等效每小时耗电 (mAh/h)
 */
data class AppPowerStat(
    val pkg: String,
    val fgSec: Long,
    val samples: Int,
    val avgPowerW: Double,
    val mah: Double,
    val avgCpuPct: Double,
    val mahPerHour: Double,
) {
    /** CPU 占用% / 功耗 W；功耗不超过 0.05 W 时为 0。 */
    val cpuPerWatt: Double get() = if (avgPowerW > 0.05) avgCpuPct / avgPowerW else 0.0
}
