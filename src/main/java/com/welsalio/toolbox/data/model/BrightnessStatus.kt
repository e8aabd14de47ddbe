/*
 * Brightness status whose fields all default to null when unset.
 */
package com.welsalio.toolbox.data.model

data class BrightnessStatus(
    val running: Boolean? = null,
    val mode: Int? = null,
    val current: Int? = null,
    val floor: Int? = null,
)
