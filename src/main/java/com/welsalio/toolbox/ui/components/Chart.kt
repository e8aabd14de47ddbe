/*
 * Draws two Compose charts and the rows of a table that goes with one of them. CurveChart plots
 * temperature against duty percent on a single Canvas. LineChart plots several series by index
 * against shared time ticks. It scales each series to a left or right Y range, thins out the X
 * labels and shows a legend. computeTicks picks the time-tick step and fmtTick formats the tick
 * text, and LineChart calls both before it lays anything out.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.ui.theme.chartBg
import com.welsalio.toolbox.ui.theme.chartGrid
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import top.yukonga.miuix.kmp.basic.Text

/** 曲线图（温度→占空比）：背景 + 横向网格 + 折线 + 数据点 */
@Composable
fun CurveChart(points: List<Pair<Double, Int>>, modifier: Modifier = Modifier) {
    // With no points there is no min/max to scale by, so a fixed 80dp text placeholder is shown
    // and drawing stops here.
    if (points.isEmpty()) {
        Box(modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
            Text("暂无曲线数据", color = textSub, fontSize = 12.sp)
        }
        return
    }
    Canvas(modifier.fillMaxWidth().height(130.dp)) {
        val w = size.width
        val h = size.height
        val padL = 26.dp.toPx()
        val padR = 8.dp.toPx()
        val padT = 8.dp.toPx()
        val padB = 18.dp.toPx()

        // The X range runs from the lowest to the highest temperature in the list. If every point
        // has the same temperature the span is 0, and 1 is used instead, which puts all points on
        // the left plot edge.
        val minT = points.minOf { it.first }.toFloat()
        val maxT = points.maxOf { it.first }.toFloat()
        val rangeT = (maxT - minT).takeIf { it > 0f } ?: 1f

        // Temperature maps linearly into the area between the side paddings. Duty is read as
        // 0..100 and inverted, so 100 sits at padT (top) and 0 sits at h - padB; 50 lands halfway.
        fun xOf(t: Double): Float = (padL + ((t - minT) / rangeT * (w - padL - padR))).toFloat()
        fun yOf(p: Int): Float = padT + (1 - p / 100f) * (h - padT - padB)

        // 背景
        drawRect(chartBg, Offset(padL, padT), Size(w - padL - padR, h - padT - padB))

        // 横向网格
        for (p in listOf(0, 20, 40, 60, 80, 100)) {
            val y = yOf(p)
            drawLine(chartGrid, Offset(padL, y), Offset(w - padR, y), strokeWidth = 1f)
        }

        // 折线
        val path = Path()
        // Points are joined in list order, not sorted by temperature, so the caller's order
        // decides the shape of the line.
        points.forEachIndexed { i, (t, p) ->
            val x = xOf(t)
            val y = yOf(p)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, primary, style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

        // 数据点
        points.forEach { (t, p) ->
            drawCircle(Color.White, 3.5.dp.toPx(), Offset(xOf(t), yOf(p)))
            // A white filled dot is drawn first, and then a ring of the same radius goes on top in
            // the line colour.
            drawCircle(primary, 3.5.dp.toPx(), Offset(xOf(t), yOf(p)), style = Stroke(2.dp.toPx()))
        }
    }
}

/** 曲线数据表行 */
@Composable
fun CurveTableRow(tempC: Double, duty: Int, isHeader: Boolean = false) {
    // One row of the curve table. With isHeader set, the arguments are ignored and the two column
    // titles are shown instead.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The temperature is cut to a whole number by toInt, so 45.9 shows as 45°C.
        Text(if (isHeader) "温度 (°C)" else "${tempC.toInt()}°C",
            color = if (isHeader) textSub else Color.Unspecified,
            fontSize = 12.5.sp, fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Medium)
        Text(if (isHeader) "占空比 (%)" else "$duty%",
            fontSize = 12.5.sp, fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Bold,
            style = TextStyle(fontFeatureSettings = "tnum"))
    }
}

/** 时间刻度格式化：<60s 显 `秒s`，≥60s 显 `分:秒`（如 75s → `1:15`）。 */
private fun fmtTick(v: Double): String {
    // Negative input is clamped to 0s. At 60 or more it switches to minutes:seconds with two-digit
    // seconds, so 60 gives 1:00.
    val s = v.toInt().coerceAtLeast(0)
    return if (s >= 60) "%d:%02d".format(s / 60, s % 60) else "${s}s"
}

/**
 * 通用折线图：按 index 等分铺满 x 轴，左右双 Y 轴（各线按 [ChartLine.axis] 归属各自量纲）
 * + 动态 X 轴刻度。无有限数据时显"无数据"占位（保持高度）。
 *
 * @param xMax 横轴终点（秒）。null = 按最长线索引推算。
 * @param xLabel 时间刻度标签格式化，默认 [fmtTick]（秒/分:秒）。标签按固定 36dp 宽贪心
 *   抽稀：与上一个已画标签间距不足一标签宽则跳过。
 */
@Composable
fun LineChart(
    lines: List<ChartLine>,
    modifier: Modifier = Modifier,
    yMin: Double = 0.0,
    yMax: Double? = null,
    /** 左轴刻度标签格式化，默认取整（也可写作 yLabelFormat）。 */
    yFormatter: (Double) -> String = { it.toInt().toString() },
    /** 右轴范围 / 格式化（也可写作 yRightLabelFormat），仅 [lines] 含 [ChartAxis.Right] 时用。 */
    yRightMin: Double = Double.NaN,
    yRightMax: Double? = null,
    rightYFormatter: (Double) -> String = { it.toInt().toString() },
    /** 横轴终点（秒）；null = 按最长线索引。 */
    xMax: Double? = null,
    xLabel: (Double) -> String = ::fmtTick,
    height: Dp = 140.dp,
    yLabelFormat: (Double) -> String = yFormatter,
    yRightLabelFormat: (Double) -> String = rightYFormatter,
) {
    // n is the length of the longest series. Every series is spread over this same index span, so
    // shorter ones stop before the right edge.
    val n = lines.maxOfOrNull { it.values.size } ?: 0
    val hasData = n > 0 && lines.any { l -> l.values.any { it.isFinite() } }
    if (!hasData) {
        Box(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
            Text("无数据", color = textSub, fontSize = 12.sp)
        }
        return
    }
    val leftVals = lines.filter { it.axis == ChartAxis.Left }.flatMap { it.values }.filter { it.isFinite() }
    val rightVals = lines.filter { it.axis == ChartAxis.Right }.flatMap { it.values }.filter { it.isFinite() }
    val hasRight = rightVals.isNotEmpty()
    // An explicit finite yMin wins; NaN or infinity falls back to the smallest finite left-axis
    // value. The max does the same with yMax, and a zero or negative span becomes 1 so the
    // division below stays finite.
    val yMn = if (!yMin.isFinite()) leftVals.minOrNull() ?: 0.0 else yMin
    val yMx = yMax?.takeIf { it.isFinite() } ?: leftVals.maxOrNull() ?: 1.0
    val range = (yMx - yMn).takeIf { it > 0.0 } ?: 1.0
    // The right axis works the same way, but its default min is NaN, so unless one is given it
    // follows the data.
    val yMnR = if (!yRightMin.isFinite()) rightVals.minOrNull() ?: 0.0 else yRightMin
    val yMxR = yRightMax?.takeIf { it.isFinite() } ?: rightVals.maxOrNull() ?: 1.0
    val rangeR = (yMxR - yMnR).takeIf { it > 0.0 } ?: 1.0
    // 横轴终点：显式 xMax 优先；否则按最长线索引。
    val tMax = xMax?.takeIf { it.isFinite() && it > 0.0 } ?: (n - 1).coerceAtLeast(1).toDouble()
    // When the last regular tick falls short of the end by more than half a second, the end itself
    // is added as a tick. For example, ticks up to 900 with an end of 1000 gain 1000.
    val ticks = computeTicks(tMax).let { if (it.last() < tMax - 0.5) it + tMax else it }
    // Index i goes to i/(n-1) of the width. A single sample is centred at 0.5 so nothing divides
    // by zero.
    val xFrac = remember(n) { { i: Int -> if (n <= 1) 0.5f else i.toFloat() / (n - 1).toFloat() } }
    // 图例：仅含有限数据的线，色块 + 名。
    val legendLines = lines.filter { it.values.any { v -> v.isFinite() } }
    Column(modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // 折线区：左轴 Y 标签（量程顶底）+ Canvas（4 格网格 + 时间刻度竖线）+ 右轴 Y 标签
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // This 36dp column shows only the top and bottom of the left range. Its width plus the
            // 4dp spacer makes the 40dp start padding used by the label and legend rows below.
            Column(Modifier.width(36.dp).height(height), verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End) {
                Text(yLabelFormat(yMx), color = textSub, fontSize = 9.sp, maxLines = 1)
                Text(yLabelFormat(yMn), color = textSub, fontSize = 9.sp, maxLines = 1)
            }
            Spacer(Modifier.width(4.dp))
            Canvas(Modifier.weight(1f).height(height)) {
                val cw = size.width
                val ch = size.height
                val pad = 4.dp.toPx()
                val pw = cw          // Y 轴在 Canvas 外，绘图区满宽
                val ph = ch - pad * 2
                // 4 格横向网格
                for (i in 0..4) { val y = pad + i / 4f * ph; drawLine(chartGrid, Offset(0f, y), Offset(cw, y), 1f) }
                // 时间刻度竖线
                ticks.forEach { t ->
                    val fx = (t / tMax).toFloat() * cw
                    drawLine(chartGrid, Offset(fx, 0f), Offset(fx, ch), 1f)
                }
                // Each series is scaled by the min and span of the axis it belongs to, so left and
                // right series can use different units on the same height.
                lines.forEach { cl ->
                    val (mn, rng) = if (cl.axis == ChartAxis.Right) yMnR to rangeR else yMn to range
                    val path = Path(); var started = false
                    cl.values.forEachIndexed { i, v ->
                        val px = xFrac(i) * pw
                        if (v.isFinite()) {
                            // The value's fraction of its span is inverted and placed between the
                            // top and bottom pad. For example, with min 0 and span 100, the value
                            // 75 is drawn a quarter of ph below pad.
                            val py = pad + (1f - ((v - mn) / rng).toFloat()) * ph
                            // A non-finite value resets started, so the next finite value begins a
                            // new subpath with moveTo and leaves a gap rather than bridging across
                            // it.
                            if (!started) { path.moveTo(px, py); started = true } else path.lineTo(px, py)
                        } else started = false
                    }
                    if (started) drawPath(path, cl.color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Butt, join = StrokeJoin.Round))
                }
            }
            // The right label column exists only when some right-axis series has finite data. The
            // rows below add a matching 40dp end padding only in that case, so their X positions
            // stay aligned with the Canvas.
            if (hasRight) {
                Spacer(Modifier.width(4.dp))
                Column(Modifier.width(36.dp).height(height), verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start) {
                    Text(yRightLabelFormat(yMxR), color = textSub, fontSize = 9.sp, maxLines = 1)
                    Text(yRightLabelFormat(yMnR), color = textSub, fontSize = 9.sp, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // X 轴标签行：与 Canvas 水平对齐（左 40dp、有右轴时右 40dp 留白）。
        BoxWithConstraints(
            Modifier.fillMaxWidth().padding(start = 40.dp, end = if (hasRight) 40.dp else 0.dp).height(18.dp),
        ) {
            // Label width and row width are turned into whole pixels so they can be used directly
            // as IntOffset positions.
            val labelW = with(LocalDensity.current) { 36.dp.toPx() }.toInt()
            val rowW = with(LocalDensity.current) { maxWidth.toPx() }.toInt()

            // occupied holds the right edge of the last label drawn. A tick's label is drawn only
            // when its left edge lies at least one label width beyond that edge; otherwise it is
            // skipped, so dense ticks thin out from left to right.
            var occupied = -labelW

            ticks.forEach { t ->
                val txPx = ((t / tMax).toFloat() * rowW).toInt() - labelW / 2
                // 与上一个已画标签间距够一标签宽才画
                if (txPx - occupied >= labelW) {
                    Text(xLabel(t), color = textSub, fontSize = 9.sp, lineHeight = 10.sp, maxLines = 1,
                        modifier = Modifier.align(Alignment.BottomStart)
                            .offset { IntOffset(txPx, 0) })
                    occupied = txPx + labelW
                }
            }
        }
        if (legendLines.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().padding(start = 40.dp, end = if (hasRight) 40.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top,
            ) {
                legendLines.forEach { l ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The legend lists only series with at least one finite value. Each entry
                        // is an 8dp circle in the line colour followed by the name.
                        Box(Modifier.size(8.dp).clip(CircleShape).background(l.color))
                        Spacer(Modifier.width(4.dp))
                        Text(l.name, color = textSub, fontSize = 10.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** 自适应 X 轴刻度（秒）：步长取 xEnd/6 向上归到 5/10/15/20/30/60，更长则为
 *  60×(2/3/5/10/15/30，皆不够时 60)；刻度从 0 起，逐步长递增到不超过 [xEnd]。 */
private fun computeTicks(xEnd: Double): List<Double> {
    // A non-positive end gives just the zero tick; without this guard the step choice below would
    // have no useful range.
    if (xEnd <= 0.0) return listOf(0.0)
    val range = xEnd / 6.0
    // The step is the smallest value that still needs about six ticks or fewer. For example, xEnd
    // 300 gives range 50, so the step is 60. xEnd 1000 gives range about 166.7, which is about
    // 2.78 minutes, so the step is 3 × 60 = 180.
    val step = when {
        range <= 5.0 -> 5.0
        range <= 10.0 -> 10.0
        range <= 15.0 -> 15.0
        range <= 20.0 -> 20.0
        range <= 30.0 -> 30.0
        range <= 60.0 -> 60.0
        else -> 60.0 * (listOf(2.0, 3.0, 5.0, 10.0, 15.0, 30.0).firstOrNull { it >= range / 60.0 } ?: 60.0)
    }
    val ticks = mutableListOf(0.0)
    var t = step
    // Ticks are added up to xEnd and including it. The end itself is added only if it lands
    // exactly on a step, and LineChart handles the remaining case.
    while (t <= xEnd) {
        ticks.add(t)
        t += step
    }
    return ticks
}
