package com.welsalio.toolbox.data.model

// 充电模块各数据模块独立的加载状态。
data class ChargeState(
    val status: ModuleState<ChargeStatus> = ModuleState.Loading,
    val energy: ModuleState<ChargeEnergy> = ModuleState.Loading,
    val learn: Map<String, LearnEntry> = emptyMap(),
    val bypass: ModuleState<GameBypass> = ModuleState.Loading,
    val history: ModuleState<ChargeHistory> = ModuleState.Loading,
)
