package com.welsalio.toolbox.data

/** 耗电统计数据包（应用列表 + 曲线 + 电量 + 待机） */
data class BrainPower(
    val apps: List<AppPowerStat>,
    val curve: List<CurvePoint>,
    val battPct: Int,
    val updatedAt: Long,
    val since: Long,
    val avgW: Double,
    /** 待机时长（秒）、耗电量（mAh）与平均功率（W） */
    val standbySec: Long = 0,
    val standbyMah: Double = 0.0,
    val standbyW: Double = 0.0,
    /** 深度休眠秒数 */
    val deepSleepSec: Long = 0,
)
