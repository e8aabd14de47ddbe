/*
 * Turns persisted zram on or off, marking the UI busy meanwhile, then shows the outcome message
 * and reloads the persisted state.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ZramController
import com.welsalio.toolbox.data.source.ZramPersist

internal suspend fun applyZramSetting(
    on: Boolean, status: ZramController.Status?, fallback: String,
    zramBusy: MutableState<Boolean>, zramMessage: MutableState<String>,
    persistState: MutableState<ZramPersist.State>,
) {
    zramBusy.value = true
    // Enabling takes the status's current value, or fallback when that is null.
    val result = if (on) ZramPersist.enable(status?.current ?: fallback)
        else ZramPersist.disable()
    zramMessage.value = result.getOrElse { it.message ?: "操作失败" }
    persistState.value = ZramPersist.state()
    zramBusy.value = false
}
