package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.PageSnapshot
import com.welsalio.toolbox.data.SceneMetrics
import kotlinx.coroutines.delay

/**
 * Loops until its coroutine is cancelled; delay is where cancellation is seen.
 */
internal suspend fun pollPage(updating: MutableState<Boolean>, page: MutableState<PageSnapshot>) {
    while (true) {
        updating.value = true
        // Timing starts before sampling, so a 300 ms sample waits 700 ms and a 950 ms one waits 80
        // ms.
        val started = System.currentTimeMillis()
        page.value = SceneMetrics.sampleFast()
        updating.value = false
        // Aim for one sample per second, but wait at least 80 ms between samples.
        delay((1000L - (System.currentTimeMillis() - started)).coerceAtLeast(80L))
    }
}
