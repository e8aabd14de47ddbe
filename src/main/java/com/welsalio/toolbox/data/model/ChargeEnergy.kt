/*
 * Charge session summary; all fields default to null, keeping missing values distinct from zero.
 */
package com.welsalio.toolbox.data.model

data class ChargeEnergy(
    val sessionActive: Boolean? = null,
    val durationMin: Int? = null,
    val energyWh: Double? = null, // 整周期累计充入电量(从插电算起,含恒压尾段);无此字段→null
    val avgPowerDw: Int? = null,
    val phase: String? = null,
)
