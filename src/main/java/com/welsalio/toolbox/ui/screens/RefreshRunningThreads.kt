/*
 * Reloads the running-thread list for the package held in pkg on the IO dispatcher, then sets a
 * notice when that list comes back empty.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.RunningThread
import com.welsalio.toolbox.data.source.ThreadPinStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshRunningThreads(pkg: MutableState<String>, running: MutableState<List<RunningThread>>, message: MutableState<String>) {
    // Only the store lookup runs on IO; the state is written after switching back to the caller's
    // context.
    running.value = withContext(Dispatchers.IO) { ThreadPinStore.runningThreads(pkg.value) }
    // A non-empty result leaves message as it was.
    if (running.value.isEmpty()) message.value = "该应用当前没有运行中的进程"
}
