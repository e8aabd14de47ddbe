package com.welsalio.toolbox.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixed light palette. Its cardCorner of 26.dp becomes 34.dp when passed through cardCorner(base),
 * which adds 8dp.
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
/**
 * Status colors sit outside AppPalette, so they stay the same whichever palette is current.
 */
private val Warn = Color(0xFFF59E0B)
private val Danger = Color(0xFFEF4444)

/**
 * Returns this fixed palette directly, not currentPalette.
 */
fun getMiuixPalette(): AppPalette = MiuixPalette

fun getOk(): Color = Ok
fun getWarn(): Color = Warn
fun getDanger(): Color = Danger
/**
 * Each getter reads currentPalette at call time, so results follow any change to it between calls.
 */
fun getBg(): Color = currentPalette.bg
fun getCardBg(): Color = currentPalette.card
fun getLine(): Color = currentPalette.line
fun getTextPrimary(): Color = currentPalette.textPrimary
fun getTextSub(): Color = currentPalette.textSub
fun getPrimary(): Color = currentPalette.primary
fun getPrimary2(): Color = currentPalette.primary2
fun getStatBg(): Color = currentPalette.statBg
fun getBadgeBlueBg(): Color = currentPalette.badgeBlueBg
fun getBadgeBlueFg(): Color = currentPalette.badgeBlueFg
fun getBadgeGreenBg(): Color = currentPalette.badgeGreenBg
fun getBadgeGreenFg(): Color = currentPalette.badgeGreenFg
fun getBadgeOrangeBg(): Color = currentPalette.badgeOrangeBg
fun getBadgeOrangeFg(): Color = currentPalette.badgeOrangeFg
fun getBadgeGrayBg(): Color = currentPalette.badgeGrayBg
fun getCardGradA(): Color = currentPalette.cardGradA
fun getCardGradB(): Color = currentPalette.cardGradB
fun getChartBg(): Color = currentPalette.chartBg
fun getChartGrid(): Color = currentPalette.chartGrid
fun getSegBg(): Color = currentPalette.segBg
/**
 * Returns the raw palette value, without the 8dp that cardCorner(base) adds.
 */
fun getCardCorner(): Dp = currentPalette.cardCorner
fun getCardElevation(): Dp = currentPalette.cardElevation

/** 在基础圆角上加 8dp */
fun cardCorner(base: androidx.compose.ui.unit.Dp): androidx.compose.ui.unit.Dp = base + 8.dp
