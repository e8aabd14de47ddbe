/*
 * Holds SoC limit settings; each field defaults to null when unset.
 */
package com.welsalio.toolbox.data.model

data class SocLimit(
    val enabled: Boolean? = null,
    val socMax: Int? = null,
    val socMin: Int? = null,
    val phase: String? = null,
    val holdCount: Int? = null,
)
