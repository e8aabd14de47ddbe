/*
 * Bundles one page's CPU, usage, memory, battery, disk, app and thread data, and every field
 * defaults to an empty value.
 */
package com.welsalio.toolbox.data

data class PageSnapshot(
    val cpu: CpuSnapshot = CpuSnapshot(),
    val usage: UsageSnapshot = UsageSnapshot(),
    val memory: MemoryStats = MemoryStats(),
    val battery: BatteryStats = BatteryStats(),
    val disk: DiskStats = DiskStats(),
    val allApps: List<AppUsage> = emptyList(),
    val threads: List<ThreadInfo> = emptyList(),
)
