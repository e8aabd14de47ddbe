/*
 * Enumerates four levels of foreground vividness, each with a stored key, display label,
 * description and a scale that rises from 0.35 to 1.0.
 */
package com.welsalio.toolbox.ui.theme

/** 内容活泼程度：控制前景文字与彩色的鲜艳度。 */
enum class ContentVividness(
    val key: String,
    val label: String,
    val desc: String,
    val scale: Float,
) {
    ULTRA_SOFT("ultra_soft", "极柔", "文字压到约 8:1 对比度，暗光下最不刺眼；正文字重会略变细", 0.35f),
    SOFT("soft", "柔和", "文字约 12:1，彩色降低饱和度，长时间阅读舒适", 0.62f),
    NORMAL("normal", "标准", "文字与彩色都取中间值，兼顾清晰度与舒适度", 0.82f),
    VIVID("vivid", "鲜明", "文字接近纯白、彩色最饱和，观感最通透", 1.0f);

    companion object {
        /**
         * Null or unmatched keys give NORMAL.
         */
        fun from(key: String?): ContentVividness =
            entries.firstOrNull { it.key == key } ?: NORMAL
    }
}
