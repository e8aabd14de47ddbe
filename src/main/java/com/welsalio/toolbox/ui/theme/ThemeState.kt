/*
 * Holds the active palette in Compose state and picks a palette from a mode plus vividness.
 */
package com.welsalio.toolbox.ui.theme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Compose readers of currentPalette recompose when this changes; it starts on the light palette.
 */
val currentPaletteState: MutableState<AppPalette> = mutableStateOf(miuixPalette)

val currentPalette: AppPalette get() = currentPaletteState.value

/** 根据用户选择的模式 + 内容鲜艳度算出调色板。 */
fun paletteFor(mode: ThemeMode, vivid: ContentVividness): AppPalette = when (mode) {
    ThemeMode.LIGHT -> miuixPalette
    ThemeMode.DIM -> dimPalette(vivid.scale)
    ThemeMode.OLED -> oledPalette(vivid.scale)
    // SYSTEM：兜底走浅色
    ThemeMode.SYSTEM -> miuixPalette
}
