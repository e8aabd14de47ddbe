/*
 * Holds a snapshot of device facts, covering load, memory, hardware, software versions, screen and
 * storage, where each field is null when unknown.
 */
package com.welsalio.toolbox.data.model

data class SystemInfo(
    val loadPct: Double? = null,
    val memTotalGb: Double? = null,
    val memAvailGb: Double? = null,
    val deviceModel: String? = null,
    val cpuModel: String? = null,
    val cpuArch: String? = null,
    val kernelVersion: String? = null,
    val androidVersion: String? = null,
    val displayVersion: String? = null,
    val uiVersion: String? = null,
    val screen: String? = null,
    val refreshHz: Float? = null,
    val storageTotalGb: Long? = null,
    val storageAvailGb: Long? = null,
) {
    /**
     * Used memory is total minus available, so 8.0 and 3.5 give 4.5; it stays null unless both
     * values are known.
     */
    val memUsedGb: Double? get() = if (memTotalGb != null && memAvailGb != null) memTotalGb - memAvailGb else null
}
