package com.welsalio.toolbox.data

/** 返回最近一次的 usage 快照 */
internal suspend fun parseCandidatesSnapshot(): UsageSnapshot {
    // Returns only the cached snapshot and runs no script; refreshCandidates reruns the usage
    // script.
    return SceneMetrics.lastUsageSnapshot()
}
