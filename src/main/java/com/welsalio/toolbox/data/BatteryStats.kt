/*
 * One battery reading, with optional fields null or empty when unavailable, plus getters for
 * charging state and health percent.
 */
package com.welsalio.toolbox.data

/** 电池实时读数（可选字段不可用时为 null/空） */
data class BatteryStats(
    val capacity: Int? = null,
    val status: String = "",
    val tempC: Float? = null,
    val voltageV: Float? = null,
    val currentMa: Float? = null,
    val powerW: Float? = null,
    val health: String = "",
    val cycleCount: Int? = null,
    val fullMah: Int? = null,
    val designMah: Int? = null,
    val technology: String = "",
    // 可选扩展：学习得到的满电容量（mAh）、健康度 SoH%、损耗（千分比）
    val learnedFullMah: Int? = null,
    val sohPct: Int? = null,
    val wearPermille: Int? = null,
) {
    /**
     * Case-insensitive prefix match, so an empty status or "Discharging" gives false.
     */
    val charging: Boolean get() = status.startsWith("Charging", true)
    /**
     * Truncated percent: 4000 of 5000 mAh gives 80. Null unless both capacities exist and design
     * is positive.
     */
    val healthPct: Int? get() =
        if (fullMah != null && designMah != null && designMah > 0) ((fullMah * 100.0) / designMah).toInt() else null
}
