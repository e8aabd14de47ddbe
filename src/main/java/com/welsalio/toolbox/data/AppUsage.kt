package com.welsalio.toolbox.data

/**
 * 一条「运行状态」：一个 App（合并其多个进程）或一个系统/其他进程。
 * [pids] 为归并的全部进程 pid，[rssKb] 为其常驻内存（KB）。
 */
data class AppUsage(
    val key: String,          // 唯一标识
    val label: String,        // 显示名
    val isApp: Boolean,       // true=App；false=系统/其他进程
    val processCount: Int,    // 归并了几个进程
    val percent: Float,       // CPU 占用 %
    val memPercent: Float,    // 内存占用 %
    val pids: List<Int> = emptyList(),
    val rssKb: Long = 0,
)
