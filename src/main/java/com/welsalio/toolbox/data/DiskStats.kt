package com.welsalio.toolbox.data

// 磁盘 I/O：读写速度 + 占用率
data class DiskStats(
    val readBps: Long = 0L,
    val writeBps: Long = 0L,
    val busyPercent: Float = 0f,
    // 近期采样的读/写速度
    val readHistory: List<Float> = emptyList(),
    val writeHistory: List<Float> = emptyList(),
    // 最忙的 App
    val topApps: List<DiskApp> = emptyList()
)
