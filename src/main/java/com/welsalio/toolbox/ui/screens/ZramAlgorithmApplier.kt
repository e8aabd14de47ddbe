/*
 * Switches the zram compression algorithm and reconciles the outcome with the persisted reboot
 * setting, reporting through shared Compose states. A run call reads persist, may rewrite it, and
 * ends by setting message, clearing busy and reloading status.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.ZramController
import com.welsalio.toolbox.data.source.ZramPersist

/**
 * 「切换压缩算法」：调用 ZramController 切换算法。
 *
 * 因内存不足失败时，若已开启「重启后保持」则把该算法记为重启后自动切换，否则提示先打开；
 * 切换成功且已开启「重启后保持」时同步更新持久化的算法。
 * 最后写回提示信息、释放 busy 并刷新 zram 状态。
 */
internal class ZramAlgorithmApplier(
    private val algo: String,
    private val persist: MutableState<ZramPersist.State?>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<ZramController.Status?>,
) {
    suspend fun run() {
        val result = ZramController.setAlgorithm(algo)
        var msg = result.fold({ it.toString() }, { it.message ?: "切换失败" })
        // A memory failure is recognised only by the message containing "内存", so changing the
        // controller's wording silently disables this branch.
        val memErr = result.isFailure && msg.contains("内存")
        if (memErr) {
            // A null state or empty enabledAlgo both mean reboot persistence is off.
            if (persist.value?.enabledAlgo.isNullOrEmpty()) {
                msg = "当前内存不足（swap 换出量大于可用内存）。打开上方「重启后保持」后选 $algo，重启时会自动切换。"
            } else {
                val pe = ZramPersist.enable(algo)
                // The state is re-read even if enable failed, so the UI shows what is actually
                // stored.
                persist.value = ZramPersist.state()
                msg = pe.exceptionOrNull()?.let { "当前内存不足，且持久化写入失败：${it.message}" }
                    ?: "当前内存不足，已记为 $algo —— 重启后自动切换"
            }
        } else if (result.isSuccess && !persist.value?.enabledAlgo.isNullOrEmpty()) {
            val pe = ZramPersist.enable(algo)
            val err = pe.exceptionOrNull()
            if (err != null) {
                msg += "（但持久化更新失败：${err.message}）"
            } else {
                // Unlike the memory branch, the state is refreshed only when the write succeeded.
                persist.value = ZramPersist.state()
                msg += "（已设为重启后保持）"
            }
        }
        message.value = msg
        busy.value = false
        status.value = ZramController.status()
    }
}
