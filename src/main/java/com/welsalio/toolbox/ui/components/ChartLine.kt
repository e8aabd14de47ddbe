package com.welsalio.toolbox.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Omitting axis puts a line on Left; equality compares all four fields. The values may also be
 * passed as yValues.
 */
data class ChartLine(
    val name: String,
    val color: Color,
    val values: List<Double>,
    val axis: ChartAxis = ChartAxis.Left,
) {
    constructor(name: String, color: Color, yValues: List<Double>) : this(name, color, yValues, ChartAxis.Left)
}
