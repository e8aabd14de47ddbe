package com.welsalio.toolbox.ui.screens

/** Edit state for a network entry; numeric fields are kept as text. */
internal data class NetworkEdit(
    val ssid: String,
    val priorityText: String,
    val minRssiText: String,
)
