package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/** 刷新候选池：执行 usage 脚本并解析 */
internal suspend fun refreshCandidates(): UsageSnapshot {
    val r = RootExecutor.execute(SceneMetrics.USAGE_SCRIPT, timeoutMs = 12_000)
    // Allows up to 12 seconds; a failure yields rootOk=false with message and timestamp, never
    // throwing.
    return when (r) {
        is SuResult.Ok -> SceneMetrics.parseCandidates(r.stdout)
        is SuResult.Err -> UsageSnapshot(rootOk = false, error = r.message, sampledAt = System.currentTimeMillis())
    }
}
