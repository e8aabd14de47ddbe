/*
 * Sets up the app's theme by turning the chosen ThemeMode into a concrete mode and fetching the
 * matching palette. That palette is published to currentPaletteState, and Material 3 and Miuix
 * colour schemes are built from it. Dark modes map palette fields onto both schemes. Light mode
 * builds Material colours from top-level colour values and uses Miuix's default light scheme.
 * Content is composed inside MaterialTheme wrapping MiuixTheme, so both design systems see
 * matching colours.
 */
package com.welsalio.toolbox.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme as miuixDarkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme as miuixLightColorScheme

/** Material 组件的字体样式（Material 3 默认值）。 */
val appTypography = Typography()

@Composable
fun ToolboxTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    vividness: ContentVividness = ContentVividness.NORMAL,
    content: @Composable () -> Unit,
) {
    // This is read during composition, so a change to the system setting recomposes and
    // re-resolves the mode when SYSTEM is chosen.
    val systemDark = isSystemInDarkTheme()
    val resolved = when (themeMode) {
        // SYSTEM never resolves to OLED: a dark system setting always maps to DIM.
        ThemeMode.SYSTEM -> if (systemDark) ThemeMode.DIM else ThemeMode.LIGHT
        else -> themeMode
    }
    // The check below compares by reference, so it relies on palette instances being reused.
    // dimPalette and oledPalette return the same cached object for an equal vividness value.
    val palette = paletteFor(resolved, vividness)
    // Publish the resolved palette only when a different instance is selected.
    if (currentPaletteState.value !== palette) currentPaletteState.value = palette

    // Both branches take error from the top-level danger value rather than the palette. The dark
    // branch sets no errorContainer, so Material's default applies.
    val scheme = if (resolved.isDark()) {
        // outlineVariant is the line colour at 65% alpha. The three surfaceContainer roles reuse
        // card, statBg and bg instead of adding new colours.
        darkColorScheme(
            primary = palette.primary,
            onPrimary = Color.White,
            primaryContainer = palette.badgeBlueBg,
            onPrimaryContainer = palette.badgeBlueFg,
            secondary = palette.primary2,
            onSecondary = Color.White,
            secondaryContainer = palette.statBg,
            onSecondaryContainer = palette.textPrimary,
            tertiary = palette.badgeOrangeFg,
            onTertiary = Color.White,
            tertiaryContainer = palette.badgeOrangeBg,
            onTertiaryContainer = palette.badgeOrangeFg,
            background = palette.bg,
            onBackground = palette.textPrimary,
            surface = palette.card,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.statBg,
            onSurfaceVariant = palette.textSub,
            error = danger,
            onError = Color.White,
            outline = palette.line,
            outlineVariant = palette.line.copy(alpha = 0.65f),
            surfaceContainer = palette.card,
            surfaceContainerHigh = palette.statBg,
            surfaceContainerHighest = palette.statBg,
            surfaceContainerLow = palette.card,
            surfaceContainerLowest = palette.bg,
        )
    } else {
        // None of these colours come from palette. Here errorContainer and its foreground reuse
        // the orange badge pair.
        lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            primaryContainer = badgeBlueBg,
            onPrimaryContainer = badgeBlueFg,
            secondary = primary2,
            onSecondary = Color.White,
            secondaryContainer = statBg,
            onSecondaryContainer = textPrimary,
            tertiary = badgeOrangeFg,
            onTertiary = Color.White,
            tertiaryContainer = badgeOrangeBg,
            onTertiaryContainer = badgeOrangeFg,
            background = bg,
            onBackground = textPrimary,
            surface = cardBg,
            onSurface = textPrimary,
            surfaceVariant = statBg,
            onSurfaceVariant = textSub,
            error = danger,
            onError = Color.White,
            errorContainer = badgeOrangeBg,
            onErrorContainer = badgeOrangeFg,
            outline = line,
            outlineVariant = line.copy(alpha = 0.65f),
            surfaceContainer = cardBg,
            surfaceContainerHigh = statBg,
            surfaceContainerHighest = statBg,
            surfaceContainerLow = cardBg,
            surfaceContainerLowest = bg,
        )
    }

    // The secondary, summary and action text roles all share textSub, and outline and dividerLine
    // share the same line colour.
    val miuixColors = if (resolved.isDark()) {
        miuixDarkColorScheme(
            primary = palette.primary,
            onPrimary = Color.White,
            primaryVariant = palette.primary2,
            onPrimaryVariant = Color.White,
            background = palette.bg,
            onBackground = palette.textPrimary,
            onBackgroundVariant = palette.textSub,
            surface = palette.card,
            onSurface = palette.textPrimary,
            surfaceVariant = palette.statBg,
            onSurfaceSecondary = palette.textSub,
            onSurfaceVariantSummary = palette.textSub,
            onSurfaceVariantActions = palette.textSub,
            surfaceContainer = palette.card,
            onSurfaceContainer = palette.textPrimary,
            onSurfaceContainerVariant = palette.textSub,
            surfaceContainerHigh = palette.statBg,
            onSurfaceContainerHigh = palette.textPrimary,
            surfaceContainerHighest = palette.statBg,
            onSurfaceContainerHighest = palette.textPrimary,
            outline = palette.line,
            dividerLine = palette.line,
        )
    } else {
        // No palette colours are passed, so Miuix components in light mode use the library
        // defaults.
        miuixLightColorScheme()
    }

    // appTypography applies only to Material components, and MiuixTheme is nested inside so
    // content sees both themes.
    MaterialTheme(colorScheme = scheme, typography = appTypography) {
        MiuixTheme(colors = miuixColors) { content() }
    }
}
