/*
 * Defines the dim and OLED dark palettes and the two colour transforms that let one vividness
 * value tune them. The tint function pulls accents toward grey, and the textTone functions darken
 * text toward black. Each palette builder applies those transforms to fixed hex colours and passes
 * the results to AppPalette in order. Each palette function then caches the result per vividness
 * value, so repeated calls return the same instance.
 */
package com.welsalio.toolbox.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Keyed by the exact Float, so each distinct vividness value adds an entry, and nothing here
 * removes entries.
 */
private val dimCache = HashMap<Float, AppPalette>()
private val oledCache = HashMap<Float, AppPalette>()

/**
 * The vividness axis: compress a colour's distance from neutral grey (scale 0 → grey,
 * 1 → full). Alpha is kept; scale ≥ 0.999 returns the colour unchanged.
 */
fun tint(c: Color, scale: Float): Color =
    if (scale >= 0.999f) c else Color(0.5f + (c.red - 0.5f) * scale, 0.5f + (c.green - 0.5f) * scale, 0.5f + (c.blue - 0.5f) * scale, c.alpha)

/** [tint] as an extension, as the settings screen calls it: `primary.tint(scale)`. */
@JvmName("tintOf")
fun Color.tint(scale: Float): Color = tint(this, scale)

/**
 * Dim a dark-theme text colour by multiplying its channels with `0.62 + 0.38 * scale`.
 * scale ≥ 0.999 leaves the colour unchanged; lower values darken it toward black.
 */
fun textTone(c: Color, scale: Float): Color = textTone(c, scale, base = 0.62f, span = 0.38f)

/** [textTone] with explicit blend weights: channels are multiplied by `base + span * scale`. */
fun textTone(c: Color, scale: Float, base: Float, span: Float): Color {
    // The early return hands back c itself, so full vividness gives the exact source colour.
    if (scale >= 0.999f) return c
    // k runs from base at scale 0 to base + span at scale 1. For example, base 0.78 and span 0.22
    // at scale 0.5 give k = 0.89.
    val k = base + span * scale
    // Clamping keeps each channel in 0..1 if k falls outside that range, such as with a negative
    // scale.
    return Color(
        (c.red * k).coerceIn(0f, 1f),
        (c.green * k).coerceIn(0f, 1f),
        (c.blue * k).coerceIn(0f, 1f),
        c.alpha,
    )
}

// ---- Dim palette, cached per vividness value ----
fun dimPalette(vivid: Float): AppPalette = dimCache.getOrPut(vivid) { buildDim(vivid) }

/**
 * Only the accents (tint) and the primary text (textTone) depend on vivid. Every other colour and
 * both dp values are fixed, so dim palettes for different vividness values differ only in those
 * slots.
 */
private fun buildDim(vivid: Float): AppPalette = AppPalette(
    Color(0xFF141416),
    Color(0xFF1D1D20),
    Color(0xFF2C2C31),
    textTone(Color(0xFFE8E8EC), vivid, base = 0.78f, span = 0.22f),
    Color(0xFF9A9AA6),
    tint(Color(0xFF4C94FF), vivid),
    tint(Color(0xFF6EA8FF), vivid),
    Color(0xFF242428),
    Color(0xFF1B2A42),
    tint(Color(0xFF6EA8FF), vivid),
    Color(0xFF16301F),
    tint(Color(0xFF4ADE80), vivid),
    Color(0xFF33260F),
    tint(Color(0xFFFBBF24), vivid),
    Color(0xFF26262A),
    Color(0xFF1D1D20),
    Color(0xFF232327),
    Color(0xFF18181B),
    Color(0xFF2C2C31),
    Color(0xFF26262A),
    26.dp,
    0.dp,
)

// ---- OLED palette (pure black), cached per vividness value ----
fun oledPalette(vivid: Float): AppPalette = oledCache.getOrPut(vivid) { buildOled(vivid) }

/**
 * Unlike the dim palette, both text colours are toned here. The primary text uses base 0.50, so at
 * vivid 0 it is halved, while the dim palette keeps 0.78 of it.
 */
private fun buildOled(vivid: Float): AppPalette = AppPalette(
    Color(0xFF000000),
    Color(0xFF0A0A0C),
    Color(0xFF1E1E22),
    textTone(Color(0xFFEDEDF0), vivid, base = 0.50f, span = 0.50f),
    textTone(Color(0xFF8E8E99), vivid, base = 0.82f, span = 0.18f),
    tint(Color(0xFF4C94FF), vivid),
    tint(Color(0xFF6EA8FF), vivid),
    Color(0xFF121215),
    Color(0xFF0E1826),
    tint(Color(0xFF6EA8FF), vivid),
    Color(0xFF0B1D12),
    tint(Color(0xFF4ADE80), vivid),
    Color(0xFF201804),
    tint(Color(0xFFFBBF24), vivid),
    Color(0xFF141417),
    Color(0xFF0A0A0C),
    Color(0xFF101013),
    Color(0xFF0C0C0E),
    Color(0xFF1E1E22),
    Color(0xFF141417),
    26.dp,
    0.dp,
)
