/*
 * Holds min and max bounds for small and big, each defaulting to zero.
 */
package com.welsalio.toolbox.data.model

data class CpuFreqBounds(
    val smallMin: Long = 0,
    val smallMax: Long = 0,
    val bigMin: Long = 0,
    val bigMax: Long = 0,
)
