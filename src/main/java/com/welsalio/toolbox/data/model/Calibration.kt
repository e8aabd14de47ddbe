/*
 * Calibration result; calibrated defaults to false, both sweet frequencies to null.
 */
package com.welsalio.toolbox.data.model

data class Calibration(
    val calibrated: Boolean = false,
    val bigSweetFreq: Long? = null,
    val smallSweetFreq: Long? = null,
)
