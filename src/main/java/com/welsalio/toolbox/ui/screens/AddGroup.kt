/*
 * Creates a named group through SocController.addGroup while busy is set, then puts the saved text
 * or error message into msg, with msgErr marking which.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.SocController

private suspend fun addGroup(
    name: String,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
    showAddDialog: MutableState<Boolean>
) {
    busy.value = true
    msg.value = null
    SocController.addGroup(name).fold(
        onSuccess = { msg.value = "已保存：$it"; msgErr.value = false },
        onFailure = { msg.value = it.message ?: "保存失败"; msgErr.value = true }
    )
    busy.value = false
    // Runs after either outcome.
    showAddDialog.value = false
}
