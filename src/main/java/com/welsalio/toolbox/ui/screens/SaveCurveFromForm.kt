package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.source.FanController

/** 校验表单 → 收集曲线参数并保存 → 写入提示。 */
internal suspend fun saveCurveFromForm(
    mode: String,
    zoneText: String,
    rampText: String,
    fixedPctText: String,
    rows: List<CurveRow>,
    chargeDutyText: String,
    chargeBoost: Boolean,
    chargeWireless: Boolean,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    msgErr: MutableState<Boolean>,
) {
    // Mark busy and clear any earlier message before validating.
    busy.value = true; msg.value = null
    val (ok, errs) = validate(mode, zoneText, rampText, fixedPctText, rows, chargeDutyText)
    // On invalid input the errors are joined with "；", busy is reset, and nothing is saved.
    if (!ok) { msg.value = errs.joinToString("；"); msgErr.value = true; busy.value = false; return }
    msgErr.value = false
    // Blank or non-numeric text falls back to a ramp of 0 and a charge duty of 35.
    val ramp = rampText.trim().toIntOrNull() ?: 0
    val chargeDuty = chargeDutyText.trim().toIntOrNull() ?: 35
    val r = if (mode == "fixed") {
        FanController.saveCurveConfig(
            mode, zoneText.trim(), ramp,
            fixedPctText.trim().toIntOrNull() ?: 0, emptyList(),
            chargeBoost, chargeDuty, chargeWireless
        )
    } else {
        // Rows where either field fails to parse are dropped without an error.
        val pts = rows.mapNotNull { r2 ->
            val t = r2.tempText.trim().toDoubleOrNull() ?: return@mapNotNull null
            val p = r2.pctText.trim().toIntOrNull() ?: return@mapNotNull null
            t to p
        }
        FanController.saveCurveConfig(
            mode, zoneText.trim(), ramp, 0, pts,
            chargeBoost, chargeDuty, chargeWireless
        )
    }
    // On success the returned text is shown; on failure, the exception message or "保存失败".
    msg.value = r.getOrElse { it.message ?: "保存失败" }
    msgErr.value = r.isFailure
    busy.value = false
}
