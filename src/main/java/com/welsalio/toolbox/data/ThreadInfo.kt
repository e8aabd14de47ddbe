package com.welsalio.toolbox.data

/**
 * percent drives descending order in ThreadPercentDescending.
 */
data class ThreadInfo(
    val tid: Int,
    val pid: Int,
    val name: String,
    val cpu: Int,
    val percent: Float,
)
