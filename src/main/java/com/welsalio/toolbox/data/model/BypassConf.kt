/*
 * Bypass configuration; limitMa defaults to 4000, packages to an empty list.
 */
package com.welsalio.toolbox.data.model

data class BypassConf(
    val limitMa: Int = 4000,
    val packages: List<String> = emptyList(),
)
