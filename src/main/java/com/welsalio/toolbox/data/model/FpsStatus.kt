/*
 * Both fields are nullable and default to null, so an unset value stays distinct from zero or
 * false.
 */
package com.welsalio.toolbox.data.model

data class FpsStatus(
    val frcSwitch: Int? = null,
    val daemonAlive: Boolean? = null,
)
