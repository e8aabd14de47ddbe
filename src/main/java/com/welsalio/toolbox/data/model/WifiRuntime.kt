/*
 * Runtime snapshot whose fields default to null, except daemonRunning, which defaults to false.
 */
package com.welsalio.toolbox.data.model

data class WifiRuntime(
    val wifiEnabled: Boolean? = null,
    val daemonRunning: Boolean = false,
    val pid: Int? = null,
    val currentSsid: String? = null,
    val rssi: Int? = null,
)
