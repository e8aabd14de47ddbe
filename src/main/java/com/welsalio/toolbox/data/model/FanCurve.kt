package com.welsalio.toolbox.data.model

// ----- Fan temperature→speed curve -----

data class FanCurve(
    val zone: Int? = null,
    val zoneName: String? = null,
    val rampStep: Int? = null,
    val mode: String? = null,
    val fixedPct: Int? = null,
    val points: List<Pair<Double, Int>> = emptyList(),
    val chargeBoost: Boolean = false,        // charge boost enabled
    val chargeDuty: Int = 35,                // charge boost duty
    val chargeWireless: Boolean = true,
)
