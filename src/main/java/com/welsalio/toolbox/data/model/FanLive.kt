package com.welsalio.toolbox.data.model

// ----- Fan live status -----

data class FanLive(
    val fanOn: Boolean? = null,
    val duty: Int? = null,
    val targetLevel: Int? = null,
    val actualSpeed: Int? = null,
    val tempC: Double? = null,
    val zone: Int? = null,            // thermal zone used
    val sensorError: String? = null,
    val mode: String? = null,
    val uptimeSec: Int? = null,
)
