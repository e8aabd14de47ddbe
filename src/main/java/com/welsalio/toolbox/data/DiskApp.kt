package com.welsalio.toolbox.data

// === 磁盘读写速度 ===
data class DiskApp(
    val key: String,
    val label: String,
    val isApp: Boolean,
    val readBps: Long,
    val writeBps: Long,
)
