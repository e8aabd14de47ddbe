/*
 * Lists the theme modes with their storage key, display text and swatch color, and maps a stored
 * key back to a mode.
 */
package com.welsalio.toolbox.ui.theme

import androidx.compose.ui.graphics.Color

enum class ThemeMode(val key: String, val label: String, val desc: String) {
    SYSTEM("system", "跟随系统", "系统切到深色时自动使用墨灰暗色"),
    LIGHT("light", "浅色", "白底黑字，适合白天或强光环境"),
    DIM("dim", "暗色 · 墨灰", "深灰背景，文字对比柔和，夜间护眼"),
    OLED("oled", "暗色 · 纯黑", "纯黑背景，OLED 屏幕像素完全熄灭，最省电");

    /**
     * SYSTEM does not count as dark here; only DIM and OLED do.
     */
    fun isDark(): Boolean = this == DIM || this == OLED

    val previewColor: Color
        get() = when (this) {
            SYSTEM -> Color(0xFF7A8699)
            LIGHT -> Color(0xFFFFFFFF)
            DIM -> Color(0xFF141416)
            OLED -> Color(0xFF000000)
        }

    companion object {
        /**
         * A null or unknown key falls back to SYSTEM.
         */
        fun from(key: String?): ThemeMode = entries.firstOrNull { it.key == key } ?: SYSTEM
    }
}
