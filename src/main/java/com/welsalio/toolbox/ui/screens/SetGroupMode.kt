/*
 * Sets a group's mode string through SocController.setGroupMode, holding busy true for the call
 * and leaving the saved text or error message in msg, with msgErr true only on failure.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.SocGameGroup
import com.welsalio.toolbox.data.source.SocController

private suspend fun setGroupModeOf(
    group: SocGameGroup,
    mode: String,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>
) {
    busy.value = true
    msg.value = null
    SocController.setGroupMode(group.id, mode).fold(
        onSuccess = { msg.value = "已保存：$it"; msgErr.value = false },
        onFailure = { msg.value = it.message ?: "保存失败"; msgErr.value = true }
    )
    busy.value = false
}
