package com.welsalio.toolbox.data.model

// 充电控制模块的运行态快照。所有字段都可能缺失，故全部 nullable。
data class ChargeStatus(
    val charging: Boolean? = null,
    val mode: String? = null,
    val soc: Int? = null,
    val tempTenths: Int? = null,     // 温度，单位 0.1°C
    val limitMa: Int? = null,
    val actualMa: Int? = null,
    val maxMa: Int? = null,
    val powerDw: Int? = null,        // deciwatt
    val phase: String? = null,
    val effectiveSoc: Int? = null,
    val extraMah: Double? = null,
    val climbMa: Int? = null,
    val learnedMa: Int? = null,      // 学到的限流值
    val nightActive: Boolean? = null, // 是否处于夜间充电时段
    val nightLimitMa: Int? = null,    // 当前夜间限流值
    val trulyFull: Boolean? = null,
)
