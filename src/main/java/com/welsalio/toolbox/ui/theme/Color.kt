/*
 * Holds one concrete light palette and top-level getters that let UI code read colors and card
 * sizes without holding a palette object. Most getters have no backing field and read
 * currentPalette on each access, so they follow whatever palette it yields at that moment, while
 * ok and warn stay fixed.
 */
package com.welsalio.toolbox.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Private so that callers reach it only through miuixPalette; card corners are 26dp with 5dp
 * elevation.
 */
private val MiuixPalette = AppPalette(
    bg = Color(0xFFF3F3F5),
    card = Color(0xFFFFFFFF),
    line = Color(0xFFE9E9EC),
    textPrimary = Color(0xFF000000),
    textSub = Color(0xFF6B7391),
    primary = Color(0xFF3482FF),
    primary2 = Color(0xFF5D9BFF),
    statBg = Color(0xFFF2F2F4),
    badgeBlueBg = Color(0xFFEAF2FF),
    badgeBlueFg = Color(0xFF3482FF),
    badgeGreenBg = Color(0xFFE7F8EE),
    badgeGreenFg = Color(0xFF16A34A),
    badgeOrangeBg = Color(0xFFFFF2E3),
    badgeOrangeFg = Color(0xFFD97706),
    badgeGrayBg = Color(0xFFF0F0F2),
    cardGradA = Color(0xFFFFFFFF),
    cardGradB = Color(0xFFF5F7FB),
    chartBg = Color(0xFFFAFBFF),
    chartGrid = Color(0xFFEEF1F7),
    segBg = Color(0xFFEEF1F7),
    cardCorner = 26.dp,
    cardElevation = 5.dp,
)

/** 共享状态色 */
private val Ok = Color(0xFF22C55E)
private val Warn = Color(0xFFF59E0B)

val miuixPalette: AppPalette get() = MiuixPalette

/**
 * These status colors do not vary with currentPalette.
 */
val ok: Color get() = Ok
val warn: Color get() = Warn
val danger: Color get() = Danger
/**
 * Nothing is cached here: a change in currentPalette shows up at the next read of any of these
 * getters.
 */
val bg: Color get() = currentPalette.bg
val cardBg: Color get() = currentPalette.card
val line: Color get() = currentPalette.line
val textPrimary: Color get() = currentPalette.textPrimary
val textSub: Color get() = currentPalette.textSub
val primary: Color get() = currentPalette.primary
val primary2: Color get() = currentPalette.primary2
val statBg: Color get() = currentPalette.statBg
val badgeBlueBg: Color get() = currentPalette.badgeBlueBg
val badgeBlueFg: Color get() = currentPalette.badgeBlueFg
val badgeGreenBg: Color get() = currentPalette.badgeGreenBg
val badgeGreenFg: Color get() = currentPalette.badgeGreenFg
val badgeOrangeBg: Color get() = currentPalette.badgeOrangeBg
val badgeOrangeFg: Color get() = currentPalette.badgeOrangeFg
val badgeGrayBg: Color get() = currentPalette.badgeGrayBg
val cardGradA: Color get() = currentPalette.cardGradA
val cardGradB: Color get() = currentPalette.cardGradB
val chartBg: Color get() = currentPalette.chartBg
val chartGrid: Color get() = currentPalette.chartGrid
val segBg: Color get() = currentPalette.segBg
/**
 * The property returns the palette value as is; the cardCorner(base) function below is a separate
 * overload that adds 8dp, so 26.dp becomes 34.dp.
 */
val cardCorner: Dp get() = currentPalette.cardCorner
val cardElevation: Dp get() = currentPalette.cardElevation

/** 在基础圆角上加 8dp */
fun cardCorner(base: androidx.compose.ui.unit.Dp): androidx.compose.ui.unit.Dp = base + 8.dp
