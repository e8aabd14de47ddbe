package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ThreadPinRule
import com.welsalio.toolbox.data.source.ThreadPinStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveRule(
    rule: ThreadPinRule,
    busy: MutableState<Boolean>,
    rules: MutableState<List<ThreadPinRule>>,
    message: MutableState<String>,
    applied: MutableState<List<Pair<String, String>>>,
) {
    busy.value = true
    // Removing any same package and thread rule first makes saving a replacement, with the new
    // rule last.
    val updated = rules.value.filterNot { it.pkg == rule.pkg && it.thread == rule.thread } + rule
    val result = ThreadPinStore.save(updated)
    rules.value = updated
    message.value = result.fold({ it }, { "保存失败：${it.message}" })
    // Applied threads are recomputed on Dispatchers.IO from the new list.
    applied.value = withContext(Dispatchers.IO) { ThreadPinStore.appliedThreads(updated) }
    busy.value = false
}
