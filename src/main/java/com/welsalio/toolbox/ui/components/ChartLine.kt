package com.welsalio.toolbox.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Omitting axis puts a line on Left; equality compares all four fields.
 */
data class ChartLine(
    val label: String,
    val color: Color,
    val values: List<Double>,
    val axis: ChartAxis = ChartAxis.Left,
)
