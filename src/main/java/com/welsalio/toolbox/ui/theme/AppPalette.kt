package com.welsalio.toolbox.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** 全 App 共用的调色板结构。 */
data class AppPalette(
    val bg: Color,
    val card: Color,
    val line: Color,
    val textPrimary: Color,
    val textSub: Color,
    val primary: Color,
    val primary2: Color,
    val statBg: Color,
    val badgeBlueBg: Color,
    val badgeBlueFg: Color,
    val badgeGreenBg: Color,
    val badgeGreenFg: Color,
    val badgeOrangeBg: Color,
    val badgeOrangeFg: Color,
    val badgeGrayBg: Color,
    val cardGradA: Color,
    val cardGradB: Color,
    val chartBg: Color,
    val chartGrid: Color,
    val segBg: Color,
    val cardCorner: Dp,
    val cardElevation: Dp,
)
