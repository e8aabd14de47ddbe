/*
 * Immutable per-package record of mah, fgMs and avgW; data class equality compares all four
 * fields.
 */
package com.welsalio.toolbox.data

data class CycleApp(val pkg: String, val mah: Double, val fgMs: Long, val avgW: Double)
