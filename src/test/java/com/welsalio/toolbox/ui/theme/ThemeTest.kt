/*
 * Checks how theme choices are read from stored keys and which palette ToolboxTheme publishes for
 * each mode. seen composes ToolboxTheme in a fresh activity. It captures the background of both
 * the Material and the Miuix colour schemes, along with currentPalette. Palettes are compared with
 * assertSame, so the palette functions must return the same instance for the same argument on
 * every call.
 */
package com.welsalio.toolbox.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.yukonga.miuix.kmp.theme.MiuixTheme

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test fun storedKeysReadBackAsTheSameChoiceAndUnknownAsDefault() {
        ThemeMode.entries.forEach { assertEquals(it, ThemeMode.from(it.key)) }
        ContentVividness.entries.forEach { assertEquals(it, ContentVividness.from(it.key)) }
        // Null, empty and unrecognised strings fall back to SYSTEM and NORMAL.
        listOf(null, "", "OLED", "amoled").forEach {
            assertEquals(ThemeMode.SYSTEM, ThemeMode.from(it))
            assertEquals(ContentVividness.NORMAL, ContentVividness.from(it))
        }
    }

    /**
     * What content under ToolboxTheme sees: the published palette and both schemes' background.
     * The activity is destroyed afterwards, since two live themes would publish against each other.
     */
    private fun seen(mode: ThemeMode, vivid: ContentVividness = ContentVividness.NORMAL): Triple<AppPalette, Color, Color> {
        // Unspecified stays only if the content never composed, which makes the colour assertions
        // fail.
        var material = Color.Unspecified
        var miuix = Color.Unspecified
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            ToolboxTheme(themeMode = mode, vividness = vivid) {
                material = MaterialTheme.colorScheme.background
                miuix = MiuixTheme.colorScheme.background
            }
        }
        // Idling runs the composition started by setContent, so the captured values and
        // currentPalette are set before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        // Read while this theme is still composed.
        val result = Triple(currentPalette, material, miuix)
        // Idling after close lets the destroyed window's recomposer finish, so it does not stay
        // registered (and never idle) for the compose tests that run later in this JVM.
        controller.close()
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test fun lightModeAndSystemModeInLightSystemPickLightPalette() {
        val (light, material, _) = seen(ThemeMode.LIGHT)
        // For LIGHT the published palette is the miuixPalette object itself, and the Material
        // background equals its bg.
        assertSame(miuixPalette, light)
        assertEquals(miuixPalette.bg, material)
        // Robolectric's default configuration is not night, so SYSTEM resolves to the light
        // palette.
        assertSame(miuixPalette, seen(ThemeMode.SYSTEM).first)
    }

    @Test fun oledModePicksOledPaletteAtTheChosenVividness() {
        val (oled, material, miuix) = seen(ThemeMode.OLED, ContentVividness.SOFT)
        assertSame(oledPalette(ContentVividness.SOFT.scale), oled)
        // OLED gives a pure black background in both schemes.
        assertEquals(Color.Black, material)
        assertEquals(Color.Black, miuix)
    }

    /**
     * The night qualifier makes the system dark, so SYSTEM must choose dim at NORMAL vividness,
     * not OLED.
     */
    @Config(qualifiers = "night")
    @Test fun systemModeInDarkSystemPicksDimNotOled() {
        val (dim, material, miuix) = seen(ThemeMode.SYSTEM)
        assertSame(dimPalette(ContentVividness.NORMAL.scale), dim)
        assertEquals(dim.bg, material)
        assertEquals(dim.bg, miuix)
    }
}
