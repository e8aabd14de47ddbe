/*
 * Saves a game group's frequency, core and memory settings through SocController and reports one
 * message. All three saves run in order, because the list builds every result before any is
 * checked. The saving flag is set for the duration of the work.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.SocGameGroup
import com.welsalio.toolbox.data.source.SocController

/** 保存 [group] 的核心/频率/内存档；失败写入 saveMsg，不抛出。 */
private suspend fun saveGroupSettings(
    group: SocGameGroup,
    state: String,
    edit: GameEdit,
    saving: MutableState<Boolean>,
    saveMsg: MutableState<String?>,
) {
    saving.value = true
    saveMsg.value = null
    val results = listOf(
        SocController.saveGroupFreq(
            group.id, state,
            edit.freq.smallMin, edit.freq.smallMax, edit.freq.bigMin, edit.freq.bigMax,
        ),
        // 核心集合始终包含 0 号核心，去重后排序
        SocController.saveGroupCore(group.id, state, (edit.cpus + 0).distinct().sorted(), edit.isoCpus),
        SocController.saveGroupMem(group.id, state, edit.memLevel),
    )
    // If the frequency save succeeds but the core save fails, the core error's message is shown,
    // even though the memory save still ran.
    val bad = results.firstOrNull { it.isFailure }
    saveMsg.value = bad?.let { "保存失败：${it.exceptionOrNull()?.message.orEmpty()}" } ?: "已保存：核心/频率/内存档全部生效"
    saving.value = false
}
