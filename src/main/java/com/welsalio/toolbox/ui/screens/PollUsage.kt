/*
 * Refreshes candidate usage every 15 seconds, merging it into the shared page snapshot.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.PageSnapshot
import com.welsalio.toolbox.data.SceneMetrics
import kotlinx.coroutines.delay

internal suspend fun pollUsage(page: MutableState<PageSnapshot>) {
    while (true) {
        val usage = SceneMetrics.refreshCandidates()
        // Only write the usage back when root access succeeded.
        if (usage.rootOk) page.value = page.value.copy(usage = usage)
        // Loops until the coroutine is cancelled, which delay observes.
        delay(15_000)
    }
}
