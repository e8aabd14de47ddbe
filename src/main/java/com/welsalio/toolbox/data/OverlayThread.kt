/*
 * Holds one thread's ids, name, CPU number, usage percent and one-character state.
 */
package com.welsalio.toolbox.data

data class OverlayThread(
    val tid: Int,
    val pid: Int,
    val name: String,
    val cpu: Int,
    val percent: Float,
    val state: Char,
)
