/*
 * Picks the widget background drawable and three colors from the app's saved theme settings, and
 * uses the system night mode when no known theme is stored. The dim and OLED colors are scaled by
 * the vividness setting through tone, while the light palette is fixed.
 */
package com.welsalio.toolbox.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import com.welsalio.toolbox.R

/** 小组件主题色，跟随 App 设置（theme_mode/theme_vividness，存 "toolbox_settings"）。 */
object WidgetTheme {

    private const val MODE_LIGHT = "light"
    private const val MODE_DIM = "dim"
    private const val MODE_OLED = "oled"

    private val R_DRAWABLE_LIGHT = R.drawable.bg_widget_light
    private val R_DRAWABLE_DIM = R.drawable.bg_widget_dim
    private val R_DRAWABLE_OLED = R.drawable.bg_widget_oled

    fun resolve(context: Context): WidgetColors {
        val p = context.getSharedPreferences("toolbox_settings", Context.MODE_PRIVATE)
        val mode = p.getString("theme_mode", null)
        val vividness = p.getString("theme_vividness", null)
        val isDark = (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // With no stored mode, or one other than light, dim or oled, the system decides: night
        // mode gives dim, otherwise light.
        val base = when (mode) {
            MODE_DIM -> MODE_DIM
            MODE_OLED -> MODE_OLED
            MODE_LIGHT -> MODE_LIGHT
            else -> if (isDark) MODE_DIM else MODE_LIGHT
        }
        return when (base) {
            MODE_OLED -> WidgetColors(
                R_DRAWABLE_OLED,
                tone(0xFFEDEDF0.toInt(), vividness, 0.50f, 0.50f),
                tone(0xFF8E8E99.toInt(), vividness, 0.82f, 0.18f),
                tone(0xFF4C94FF.toInt(), vividness, 0.62f, 0.38f),
            )
            MODE_DIM -> WidgetColors(
                R_DRAWABLE_DIM,
                tone(0xFFE8E8EC.toInt(), vividness, 0.78f, 0.22f),
                tone(0xFF9A9AA6.toInt(), vividness, 0.88f, 0.12f),
                tone(0xFF4C94FF.toInt(), vividness, 0.62f, 0.38f),
            )
            else -> WidgetColors( // MODE_LIGHT 固定浅色
                R_DRAWABLE_LIGHT,
                0xFF000000.toInt(),
                0xFF6B7391.toInt(),
                0xFF3482FF.toInt(),
            )
        }
    }

    /** 按鲜艳度缩放色"强度"（分量等比缩放）。 */
    private fun tone(color: Int, vividness: String?, base: Float, span: Float): Int {
        val v = when (vividness) {
            "vivid" -> 1.0f
            "soft" -> 0.62f
            "ultra_soft" -> 0.35f
            else -> 0.82f
        }
        if (v >= 0.999f) return color
        // Every base/span pair passed in above sums to 1, so vivid keeps the color and lower
        // vividness darkens every channel evenly. The default 0.82 with 0.62/0.38 gives f ≈ 0.93,
        // which turns a channel of 255 into 237.
        val f = base + span * v
        // Color.rgb builds a fully opaque color, so the input's alpha is not carried over.
        return Color.rgb(
            (Color.red(color) * f).coerceIn(0f, 255f).toInt(),
            (Color.green(color) * f).coerceIn(0f, 255f).toInt(),
            (Color.blue(color) * f).coerceIn(0f, 255f).toInt(),
        )
    }
}
