/*
 * Saves the system frequency bounds and core binding in one call, setting saving for the duration
 * of the call and putting the success text or the error message into msg.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.CpuFreqBounds
import com.welsalio.toolbox.data.model.SocCpuset
import com.welsalio.toolbox.data.source.SocController

/** 系统面板：保存频率与核心绑定，结果或错误写入 msg；没有频率数据时不做任何事。 */
private suspend fun saveSystemPanel(
    sysFreq: MutableState<CpuFreqBounds?>,
    saving: MutableState<Boolean>,
    msg: MutableState<String?>,
    cpuset: MutableState<SocCpuset?>,
) {
    val freq = sysFreq.value ?: return
    saving.value = true
    msg.value = null
    // With no cpuset loaded, a default SocCpuset is saved with the frequencies.
    val cs = cpuset.value ?: SocCpuset()
    msg.value = SocController.saveSystemConfig(freq, cs).fold({ it }, { it.message ?: "保存失败" })
    saving.value = false
}
