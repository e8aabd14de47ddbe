/*
 * Stores the thread overlay's panel width and row count in a private SharedPreferences file.
 * Values are clamped on both read and write, so callers always get 100–260 dp and 3–10 rows.
 */
package com.welsalio.toolbox.data

import android.content.Context

/**
 * 线程悬浮窗尺寸。
 *
 * 持久化在 [PREFS]，键为 panel_width_dp / max_rows。
 */
object OverlaySize {
    const val PREFS = "thread_overlay"
    private const val KEY_WIDTH = "panel_width_dp"
    private const val KEY_ROWS = "max_rows"

    const val MIN_ROWS = 3
    const val DEFAULT_ROWS = 5
    const val MAX_ROWS_SLOTS = 10
    /** 行数上限。 */
    const val MAX_ROWS = 10

    /** 默认宽度（dp）。 */
    const val DEFAULT_WIDTH_DP = 132
    /** 宽度上限（dp）。 */
    const val MAX_WIDTH_DP = 260
    const val MIN_WIDTH_DP = 100

    /** 预设档（宽dp, 行数） */
    data class Preset(val label: String, val widthDp: Int, val rows: Int) {
        /** 是否为默认档（132+5） */
        fun isDefault() = widthDp == DEFAULT_WIDTH_DP && rows == DEFAULT_ROWS
    }

    /**
     * Every preset lies inside the clamp ranges, so saving one stores it unchanged. Only the 132
     * dp / 5 rows pair satisfies isDefault.
     */
    val PRESETS = listOf(
        Preset("迷你", 108, 3),
        Preset("小", 132, 5),
        Preset("中", 164, 6),
        Preset("大", 200, 8),
    )

    /**
     * If the key is missing, this yields 132. A stored 300 reads back as 260.
     */
    fun widthDp(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_WIDTH, DEFAULT_WIDTH_DP).coerceIn(MIN_WIDTH_DP, MAX_WIDTH_DP)

    fun rows(ctx: Context): Int =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_ROWS, DEFAULT_ROWS).coerceIn(MIN_ROWS, MAX_ROWS)

    /** 写回宽度与行数，写入前钳制到合法范围。 */
    fun save(ctx: Context, widthDp: Int, rows: Int) {
        // apply() writes to disk asynchronously, but reads in the same process see the new values
        // at once.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_WIDTH, widthDp.coerceIn(MIN_WIDTH_DP, MAX_WIDTH_DP))
            .putInt(KEY_ROWS, rows.coerceIn(MIN_ROWS, MAX_ROWS))
            .apply()
    }
}
