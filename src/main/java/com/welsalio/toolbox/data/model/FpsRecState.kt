package com.welsalio.toolbox.data.model

// ---- FPS recorder: status and records ----

data class FpsRecState(
    val status: ModuleState<FpsRecStatus> = ModuleState.Loading,
    val records: ModuleState<List<FpsRecord>> = ModuleState.Loading,
)
