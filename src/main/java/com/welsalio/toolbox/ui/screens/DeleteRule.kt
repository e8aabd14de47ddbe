package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ThreadPinRule
import com.welsalio.toolbox.data.source.ThreadPinStore

private suspend fun deleteRule(rules: MutableState<List<ThreadPinRule>>, rule: ThreadPinRule, busy: MutableState<Boolean>, message: MutableState<String>) {
    // Rules are matched on package plus thread, so every entry with that pair is dropped.
    val updated = rules.value.filterNot { it.pkg == rule.pkg && it.thread == rule.thread }
    busy.value = true
    val result = ThreadPinStore.save(updated)
    rules.value = updated
    message.value = result.fold({ it }, { "删除失败：${it.message}" })
    busy.value = false
}
