/*
 * Pairs a ModuleState of FpsStatus, which starts as Loading, with optional log tail text that
 * defaults to null.
 */
package com.welsalio.toolbox.data.model

data class FpsState(
    val master: ModuleState<FpsStatus> = ModuleState.Loading,
    val logTail: String? = null,
)
