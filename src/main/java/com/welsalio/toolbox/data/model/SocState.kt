package com.welsalio.toolbox.data.model

/** SoC panel values; each one starts as ModuleState.Loading. */
data class SocState(
    val scene: ModuleState<String> = ModuleState.Loading,
    val calibration: ModuleState<Calibration> = ModuleState.Loading,
    val sceneCpus: ModuleState<Map<String, List<Int>>> = ModuleState.Loading,
    val systemFreqs: ModuleState<CpuFreqBounds> = ModuleState.Loading,
    val gameGroups: ModuleState<List<SocGameGroup>> = ModuleState.Loading,
    val memLevel: ModuleState<SocMemLevel> = ModuleState.Loading,
    val sceneCpuset: ModuleState<SocCpuset> = ModuleState.Loading,
)
