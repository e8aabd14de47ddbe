/*
 * Installs AGH rules, writes the outcome to message, clears busy, then passes status and agh to
 * refresh.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.PrivacyRules

internal suspend fun installAghRules(
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    status: MutableState<PrivacyRules.Status?>,
    agh: MutableState<PrivacyRules.AghStatus?>,
) {
    // Failure shows the exception message after the prefix.
    message.value = PrivacyRules.installAgh().fold(
        onSuccess = { it },
        onFailure = { "失败：${it.message}" },
    )
    busy.value = false
    refresh(status, agh)
}
