package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.ThreadRecSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the record analysis on the IO dispatcher and stores the result. */
internal suspend fun analyzeRecord(
    busy: MutableState<Boolean>,
    record: ThreadRecSource.Record,
    analysis: MutableState<ThreadRecSource.Analysis?>
) {
    // busy is cleared only after the result is stored, so observers never see idle with a stale
    // analysis.
    busy.value = true
    analysis.value = withContext(Dispatchers.IO) { ThreadRecSource.analyze(record.path) }
    busy.value = false
}
