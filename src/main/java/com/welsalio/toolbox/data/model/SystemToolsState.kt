/*
 * Immutable state for the system tools: component and doze-whitelist lists, refresh-rate options,
 * walt counters and per-area error strings, all empty, zero or null by default.
 */
package com.welsalio.toolbox.data.model

data class SystemToolsState(
    val components: List<SystemComponent> = emptyList(),
    val dozeWhitelistedPackages: List<String> = emptyList(),
    val refreshRates: List<Int> = emptyList(),
    val currentRefreshRate: Int? = null,
    val refreshRateError: String? = null,
    val waltLocked: Int = 0,
    val waltExisting: Int = 0,
    val waltTotal: Int = 0,
    val waltError: String? = null,
    val error: String? = null,
)
