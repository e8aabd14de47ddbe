package com.welsalio.toolbox.data.model

/** 录制状态 */
data class FpsRecStatus(
    val recording: Boolean? = null,
    val mode: String? = null,
    val pkg: String? = null,
    val fps: Double? = null,
    val samples: Int? = null,
    val startEpoch: Long? = null,
)
