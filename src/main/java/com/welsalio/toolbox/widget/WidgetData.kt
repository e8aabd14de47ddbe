package com.welsalio.toolbox.widget

/** 桌面小部件数据快照 */
data class WidgetData(
    val cpuPercent: Int?,            // null = 数据不可用
    val memPercent: Int,
    val tempC: Float?,               // null 时显示 —
    val tier: String
)
