/*
 * Holds CPU range strings for the top-app and background cpusets, each defaulting to "0-5".
 */
package com.welsalio.toolbox.data.model

data class SocCpuset(
    val topApp: String = "0-5",
    val background: String = "0-5",
)
