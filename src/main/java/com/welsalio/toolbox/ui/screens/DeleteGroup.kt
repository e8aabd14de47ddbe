/*
 * Deletes a group by id through SocController.deleteGroup, reporting the result in msg and msgErr
 * while busy is set, then closes the delete dialog.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.SocController

private suspend fun deleteGroup(
    id: String,
    onGroup: (String?) -> Unit,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
    showDelDialog: MutableState<Boolean>
) {
    busy.value = true
    msg.value = null
    SocController.deleteGroup(id).fold(
        onSuccess = { msg.value = "已保存：$it"; msgErr.value = false },
        onFailure = { msg.value = it.message ?: "保存失败"; msgErr.value = true }
    )
    busy.value = false
    showDelDialog.value = false
    // Clears the selection through onGroup even when the delete failed.
    onGroup(null)
}
