/*
 * One network entry; ssid, priority and minRssi are all required, with no defaults.
 */
package com.welsalio.toolbox.data.model

data class WifiNetwork(
    val ssid: String,
    val priority: Int,
    val minRssi: Int,
)
