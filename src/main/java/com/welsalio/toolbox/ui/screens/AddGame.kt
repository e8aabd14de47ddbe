/*
 * Adds an app to a group through SocController.addGame and reports the result in shared Compose
 * state: busy brackets the call, msg gets the saved text or error, and msgErr marks which.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.SocGameGroup
import com.welsalio.toolbox.data.source.SocController

// ============================================================
//  AddGame — 添加应用操作
//
//  职责：把应用写入 SocGameGroup，写入结果提示，
//         然后关闭 AddDialog。
// ============================================================
private suspend fun addGameToGroup(
    group: SocGameGroup,
    name: String,
    pkg: String,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>
) {
    busy.value = true
    // Cleared first so an earlier result is not shown while the call runs.
    msg.value = null
    SocController.addGame(group.id, name, pkg).fold(
        onSuccess = { msg.value = "已保存：$it"; msgErr.value = false },
        onFailure = { msg.value = it.message ?: "添加失败"; msgErr.value = true }
    )
    busy.value = false
    // Closes the dialog on failure too.
    showAddDialog.value = false
}
