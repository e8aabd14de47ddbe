/*
 * Data class with read-only fields: CPU index lists, an editing flag, frequency bounds and a
 * memory level.
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.model.CpuFreqBounds

internal data class GameEdit(
    val cpus: List<Int>,
    val isoCpus: List<Int>,
    val isoEditing: Boolean,
    val freq: CpuFreqBounds,
    val memLevel: Int,
)
