/*
 * Shared Compose building blocks for the toolbox screens: stat tiles, pill badges, a progress
 * ring, a titled card, and key/value and probe rows, drawn with Miuix Text, Icon and Card
 * components. Every function is stateless. Its look comes only from its arguments and the current
 * Miuix color scheme, which each one reads through the private getter c. Tiles, the ring and value
 * rows set the "tnum" font feature so digits keep equal widths as numbers change.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.ui.theme.ok
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Because this is a composable getter, each access reads the color scheme of the current
 * composition. Default arguments that use it, such as accent or color, take the caller's theme at
 * call time. It can only be read from composable code.
 */
private val c
    @Composable get() = MiuixTheme.colorScheme

/** 数据磁贴：浅底 + 小字 label +（可选前置小图标）+ 大而粗的数值 value（带等宽数字）+（可选）单位 unit。
 *  数值行固定高度，文字不换行、超出省略。数值色为 [accent]（也可写作 color）。
 *  [compact] 缩小内边距、字号与图标，用于较矮的格子。 */
@Composable
fun StatTile(
    label: String,
    value: String,
    unit: String? = null,
    accent: Color = c.onSurfaceContainer,
    icon: ImageVector? = null,
    valueFontSize: TextUnit = 19.sp,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    color: Color = accent,
) {
    // The background comes before padding, so the rounded fill also covers the padded area.
    // Compact only shrinks the vertical padding, from 12dp to 8dp; the horizontal padding stays at
    // 10dp.
    Column(
        modifier
            .fillMaxWidth()
            .background(c.secondaryContainer, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = if (compact) 8.dp else 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The optional icon sits before the label and is 11dp when compact or 13dp otherwise. It
        // has no content description, so the label is the only text.
        Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(if (compact) 11.dp else 13.dp), c.onSurfaceVariantSummary)
                Spacer(Modifier.width(3.dp))
            }
            // The label stays on one line and is ellipsized, because softWrap is false and
            // maxLines is 1.
            Text(label, color = c.onSurfaceVariantSummary,
                fontSize = if (compact) 10.sp else 11.sp,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
        }
        Spacer(Modifier.height(if (compact) 3.dp else 4.dp))
        // 数值行：固定高度，文字不换行 + 省略，单位贴在数值后。
        Row(
            Modifier.height(27.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Only color is applied here. Accent matters only as color's default, so when both are
            // passed, color wins. In compact mode valueFontSize is ignored: with valueFontSize =
            // 24.sp and compact = true, the value still draws at 16sp.
            Text(
                value,
                color = color,
                fontSize = if (compact) 16.sp else valueFontSize,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
            // The row is bottom-aligned inside a fixed 27dp height, so the unit lines up with the
            // bottom of the value. Its 2dp bottom padding lifts it slightly above the row's bottom
            // edge.
            if (unit != null) {
                Text(unit, modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                    color = c.onSurfaceVariantSummary,
                    fontSize = if (compact) 10.sp else 11.sp)
            }
        }
    }
}

/** 小徽标。 */
@Composable
fun Badge(text: String, tone: BadgeTone = BadgeTone.Green) {
    // Green and Orange are fixed hues over a low-alpha copy of the same hue. Blue and Gray come
    // from the theme, so they change with it.
    val (bg, fg) = when (tone) {
        BadgeTone.Green -> Color(0xFF1E7B4D).copy(alpha = 0.12f) to Color(0xFF1E7B4D)
        BadgeTone.Orange -> Color(0xFFB8730F).copy(alpha = 0.14f) to Color(0xFFB8730F)
        BadgeTone.Blue -> c.tertiaryContainer to c.onTertiaryContainer
        BadgeTone.Gray -> c.secondaryContainer to c.onSurfaceVariantSummary
    }
    // A 999dp corner radius is larger than half of any badge's height, so the corners become full
    // semicircles and the badge is pill-shaped.
    Text(text, modifier = Modifier.background(bg, RoundedCornerShape(999.dp)).padding(horizontal = 9.dp, vertical = 3.dp),
        color = fg, fontSize = 11.sp, fontWeight = FontWeight.Medium)
}

/** 进度环（Canvas 画环，[progress] 为 0..100），中央上行显示数值 [centerTop]、下行可选标签 [centerBottom]。
 *  [valueFontSize] 环中央数字的字号，默认 16sp。 */
@Composable
fun Ring(
    progress: Float,
    centerTop: String,
    centerBottom: String? = null,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    color: Color = c.primary,
    valueFontSize: TextUnit = 16.sp,
) {
    val track = c.secondaryContainer
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The arc box is inset by half the stroke on each side so the whole stroke stays
            // inside the canvas. With the default 56dp size, the box is 50dp square and its
            // top-left corner sits at 3dp.
            val stroke = 6.dp.toPx()
            val arcSize = Size(this.size.width - stroke, this.size.height - stroke)
            val topLeft = Offset(stroke / 2f, stroke / 2f)
            // The full 360° track is drawn first and the progress arc on top of it. Both start at
            // -90°, which is 12 o'clock, and sweep clockwise.
            drawArc(track, -90f, 360f, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
            // Progress is clamped before it is turned into degrees at 3.6° per unit. For example,
            // 25 gives 90°, 150 is clamped to 100 and gives 360°, and a negative value becomes 0,
            // so no progress arc is drawn.
            val p = progress.coerceIn(0f, 100f)
            if (p > 0f) {
                drawArc(color, -90f, p * 3.6f, false, topLeft, arcSize, style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
        // The Box's center alignment places this text column over the middle of the canvas.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(centerTop, fontSize = valueFontSize, fontWeight = FontWeight.SemiBold,
                style = TextStyle(fontFeatureSettings = "tnum"))
            if (centerBottom != null) Text(centerBottom, color = c.onSurfaceVariantSummary, fontSize = 9.sp, modifier = Modifier.padding(top = 1.dp))
        }
    }
}

/** 大圆角卡片（可带标题行）。
 *  各页对同一参数用过不同的名字：name 同 title；subtitle / right / eyebrow / version 同 tag；
 *  highlight / hero / whiteRing / mode / defaultPadding 同 gradient。glyph 放在标题前，desc 为标题下的
 *  说明，tagKind 给 tag 上色。 */
@Composable
fun ToolCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    tag: String? = null,
    gradient: Boolean = false,
    name: String? = null, glyph: String? = null, desc: String? = null, tagKind: TagKind? = null,
    subtitle: String? = null, right: String? = null, eyebrow: String? = null, version: String? = null,
    highlight: Boolean = false, hero: Boolean = false, whiteRing: Boolean = false, mode: Boolean = false,
    defaultPadding: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Title wins over name. A glyph is prefixed with a space, so glyph "⚙" and title "CPU" give "⚙
    // CPU". A glyph with neither title nor name gives no header.
    val head = (title ?: name)?.let { t -> if (glyph != null) "$glyph $t" else t }
    // The first non-null of these five fills the right-hand note. For example, if tag is null and
    // subtitle is set, subtitle is shown.
    val note = tag ?: subtitle ?: right ?: eyebrow ?: version
    Card(
        modifier.fillMaxWidth(),
        cornerRadius = 18.dp,
        insideMargin = PaddingValues(16.dp),
        colors = CardDefaults.defaultColors(),
    ) {
        // The whole header block, including desc and the 12dp gap, appears only when head is
        // non-null. A desc passed without a title or name is therefore not shown.
        if (head != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(head, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // weight(1f) with end alignment pushes the note to the card's right edge. Only
                // TagKind.Ok uses the ok color; any other kind, or null, uses the summary color.
                if (note != null) Text(note, color = if (tagKind == TagKind.Ok) ok else c.onSurfaceVariantSummary, fontSize = 11.sp,
                    modifier = Modifier.weight(1f).padding(start = 8.dp), textAlign = TextAlign.End)
            }
            if (desc != null) Text(desc, color = c.onSurfaceVariantSummary, fontSize = 11.5.sp, modifier = Modifier.padding(top = 4.dp))
            Spacer(Modifier.height(12.dp))
        }
        // Caller content runs in the Card's ColumnScope, below the header when there is one.
        content()
    }
}

/** k/v 行：左 k（固定宽）+ 右 v（单行省略），下方带分隔线。 */
@Composable
fun InfoRow(k: String, v: String) {
    // The key is fixed at 96dp and has no line limit. The value takes the rest of the width
    // through weight and is end-aligned on one ellipsized line.
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(k, modifier = Modifier.width(96.dp),
            color = c.onSurfaceContainer, fontSize = 13.sp)
        Text(
            v,
            modifier = Modifier.weight(1f),
            color = c.onSurfaceVariantSummary,
            fontSize = 13.sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
    // Each row draws its own divider underneath, so a list of rows also gets one under the last
    // row.
    HorizontalDivider(color = c.onSurfaceContainer.copy(alpha = 0.06f))
}

/** 紧凑 key/value 行。 */
@Composable
fun KVRow(key: String, value: String, valueColor: Color = c.onSurfaceContainer, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Unlike InfoRow, neither text has a weight or line limit and no divider is drawn.
        // SpaceBetween only pushes the key and value to opposite edges.
        Text(key, color = c.onSurfaceVariantSummary, fontSize = 13.sp)
        Text(
            value,
            color = valueColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
    }
}

/** 探测项的一行：淡灰圆点 + 标题 + 当前状态。 */
@Composable
fun Probe(title: String, state: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The clip comes before the background, so the 18%-alpha fill is drawn as a 9dp circle
        // rather than a square.
        Box(
            Modifier.size(9.dp).clip(CircleShape)
                .background(c.onSurfaceContainer.copy(alpha = 0.18f))
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the title all the width that is left, which pushes the state text to the
        // row's end.
        Text(title, modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(state, color = c.onSurfaceVariantSummary, fontSize = 11.sp)
    }
}
