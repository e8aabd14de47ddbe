package com.welsalio.toolbox.widget

/** 小部件配色 */
data class WidgetColors(
    val bgDrawable: Int,
    val textPrimary: Int,
    val textSub: Int,
    val accent: Int
)
