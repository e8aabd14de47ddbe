/*
 * Removes a game from a group through SocController.removeGame, keyed by the group id and the
 * game's pkg, and reports the outcome in msg and msgErr while busy is set.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.SocGame
import com.welsalio.toolbox.data.model.SocGameGroup
import com.welsalio.toolbox.data.source.SocController

// ============================================================
//  RemoveGame — 从分组移除应用操作
//
//  职责：将一个 SocGame 从 SocGameGroup 中移除，
//         并把结果写入提示信息。
// ============================================================
private suspend fun removeGameFromGroup(
    group: SocGameGroup,
    game: SocGame,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>
) {
    busy.value = true
    msg.value = null
    SocController.removeGame(group.id, game.pkg).fold(
        onSuccess = { msg.value = "已保存：$it"; msgErr.value = false },
        onFailure = { msg.value = it.message ?: "移除失败"; msgErr.value = true }
    )
    // No dialog state is passed in here, so nothing is closed after the call.
    busy.value = false
}
