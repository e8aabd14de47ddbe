package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/** 快速采样：只针对候选 PID 执行快查脚本；失败时沿用上次结果并标记错误 */
internal suspend fun sampleFast(): PageSnapshot {
    val script = SceneMetrics.buildFastScript(SceneMetrics.candidatePids)
    val r = RootExecutor.execute(script, timeoutMs = 9_000)
    // Only a successful parse updates lastPage, so a failure keeps the last good page.
    return when (r) {
        is SuResult.Ok -> SceneMetrics.parseFast(r.stdout).also { SceneMetrics.lastPage = it }
        is SuResult.Err -> {
            val prev = SceneMetrics.lastPage ?: PageSnapshot()
            // Only cpu and usage are marked failed; memory, battery and threads keep earlier
            // values.
            PageSnapshot(
                cpu = prev.cpu.copy(rootOk = false, error = r.message),
                usage = prev.usage.copy(rootOk = false, error = r.message),
                memory = prev.memory,
                battery = prev.battery,
                threads = prev.threads,
            )
        }
    }
}
