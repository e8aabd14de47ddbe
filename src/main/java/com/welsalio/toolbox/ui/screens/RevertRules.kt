/*
 * Reverts each rule set marked active, joins the results into message, clears busy, then calls
 * refresh.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.PrivacyRules

internal suspend fun revertRules(
    status: MutableState<PrivacyRules.Status?>,
    agh: MutableState<PrivacyRules.AghStatus?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val parts = mutableListOf<String>()
    if (status.value?.enabled == true) {
        // A failed revert adds a fixed failure text rather than throwing.
        parts.add(PrivacyRules.revert().getOrElse { "hosts 还原失败" })
    }
    if (agh.value?.applied == true) {
        parts.add(PrivacyRules.revertAgh().getOrElse { "AGH 还原失败" })
    }
    // If neither was active, a single notice is shown.
    if (parts.isEmpty()) parts.add("没有需要停用的规则")
    message.value = parts.joinToString("；")
    busy.value = false
    refresh(status, agh)
}
