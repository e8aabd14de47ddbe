package com.welsalio.toolbox.data

/**
 * A sampled list of per-app usage entries.
 */
data class UsageSnapshot(
    val items: List<AppUsage> = emptyList(),
    val rootOk: Boolean = true,
    val error: String? = null,
    val sampledAt: Long = 0L,
)
