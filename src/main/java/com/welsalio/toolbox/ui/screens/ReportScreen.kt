/*
 * Shows one recorded frame-rate report, picked by file name. It waits briefly, loads the report
 * into a ModuleState, and then shows either the report content or a centered reason text. The
 * report content turns FpsReport samples into three rows of stat tiles and five charts that share
 * durationSec as their x range. The private helpers compute the derived figures (1% low FPS, power
 * stats, per-cluster and per-core lines) that the composables display. Missing per-sample values
 * are given to the charts as Double.NaN, so every line keeps one value per sample.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.data.model.FpsReport
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.source.FpsRecSource
import com.welsalio.toolbox.ui.components.ChartAxis
import com.welsalio.toolbox.ui.components.ChartLine
import com.welsalio.toolbox.ui.components.LineChart
import com.welsalio.toolbox.ui.components.StatTile
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.bg
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.ok
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.primary2
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn

import kotlinx.coroutines.delay

import top.yukonga.miuix.kmp.basic.Text

@Composable
fun ReportScreen(file: String, onBack: () -> Unit) {
    // The state starts as Loading, so the first frames show only the header with an empty weighted
    // spacer below it.
    var state by remember { mutableStateOf<ModuleState<FpsReport>>(ModuleState.Loading) }
    // Keyed on file, so a new file cancels the running load and starts another. The state is not
    // set back to Loading, so the previous result stays on screen until the new read returns.
    LaunchedEffect(file) {
        // 先等 200ms，期间显示加载态
        delay(200)
        // Whatever ModuleState readReport returns (Ready, Missing or Error) replaces Loading and
        // picks the branch shown below.
        state = FpsRecSource.readReport(file)
    }

    Column(
        Modifier.fillMaxSize().background(bg).safeDrawingPadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 6.dp, end = 16.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // clickable comes before padding, so the padded area around the arrow also responds to
            // taps.
            Text(
                "‹",
                color = primary,
                fontSize = 30.sp,
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(horizontal = 10.dp, vertical = 2.dp),
            )
            Text("帧率报告", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Missing and Error both show only their reason. Loading takes the remaining height with a
        // weighted Spacer and draws nothing.
        when (val s = state) {
            is ModuleState.Ready -> ReportContent(s.data)
            is ModuleState.Loading -> Spacer(Modifier.weight(1f))
            is ModuleState.Missing -> CenteredHint(s.reason)
            is ModuleState.Error -> CenteredHint(s.reason)
        }
    }
}

@Composable
private fun CenteredHint(text: String) {
    // Fills the space left under the header and centers the single text line both ways.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text, color = textSub, fontSize = 13.sp)
    }
}

@Composable
private fun ReportContent(report: FpsReport) {
    // The scroll is applied before the padding, so the padding scrolls together with the content.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 0.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // ─── 数据行 1：FPS 3 卡 ──────────────────
        val low1pct = pctLowFps(report, 1.0)
        // low1pct is computed once and used for both the value text and the accent choice.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // toInt truncates rather than rounds, so 59.8 shows as 59. A null average shows as a
            // dash.
            StatTile("平均 FPS", report.avgFps?.toInt()?.toString() ?: "—", "FPS",
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
            // A null 1% low falls back to 999.0, which keeps the warn accent. Only a real value
            // under 30 turns the tile to danger.
            StatTile("1% Low", low1pct?.toInt()?.toString() ?: "—", "FPS",
                accent = if ((low1pct ?: 999.0) < 30) danger else warn,
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
            // The same rule applies here: minFps under 30 gives danger, and null or 30 and above
            // keeps textPrimary.
            StatTile("最低 FPS", report.minFps?.toInt()?.toString() ?: "—", "FPS",
                accent = if ((report.minFps ?: 999.0) < 30) danger else textPrimary,
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
        }
        Spacer(Modifier.height(8.dp))

        // ─── 数据行 2：温度 + 耗电量 3 卡 ──────────────
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The one-decimal formatting uses the default locale, so the decimal separator follows
            // the device settings.
            StatTile("平均温度", report.avgTempC?.let { "%.1f".format(it) } ?: "—", "℃",
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
            // A null maximum counts as 0.0, so only a real reading of 45 or more gets the warn
            // accent.
            StatTile("最高温度", report.maxTempC?.let { "%.1f".format(it) } ?: "—", "℃",
                accent = if ((report.maxTempC ?: 0.0) >= 45) warn else textPrimary,
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
            // This shows the report's own energyWh, which powerStats also prefers for the average
            // power in the next row.
            StatTile("耗电量", report.energyWh?.let { "%.2f".format(it) } ?: "—", "Wh",
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
        }
        Spacer(Modifier.height(8.dp))

        // ─── 数据行 3：功耗 3 卡 ──────────────────
        val (avgP, maxP, minP) = powerStats(report)
        // powerStats returns all three values null or all three set, so either the whole row shows
        // dashes or the whole row shows numbers.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatTile("平均功耗", avgP?.let { "%.1f".format(it) } ?: "—", "W",
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
            // A peak at or above 8.0 W gets the warn accent. A null peak counts as 0.0.
            StatTile("最大功耗", maxP?.let { "%.1f".format(it) } ?: "—", "W",
                accent = if ((maxP ?: 0.0) >= 8.0) warn else textPrimary,
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
            StatTile("最小功耗", minP?.let { "%.1f".format(it) } ?: "—", "W",
                modifier = Modifier.weight(1f), valueFontSize = 20.sp)
        }
        Spacer(Modifier.height(12.dp))

        // ─── 折线图：FPS + 温度（双 Y 轴，温度=机内热点）───────
        ChartCard("FPS · 温度", tag = "温度=机内热点") {
            // FPS uses the left axis and temperature the right one. Samples without a temperature
            // pass NaN to keep the index positions aligned.
            LineChart(
                lines = listOf(
                    ChartLine("FPS", primary, report.samples.map { it.fps }),
                    ChartLine("机身温", warn, report.samples.map { it.tempC ?: Double.NaN },
                        axis = ChartAxis.Right),
                ),
                xMax = report.durationSec.toDouble(),
                yMin = 0.0,
                yFormatter = { v -> v.toInt().toString() },
                rightYFormatter = { v -> "${v.toInt()}°" },
            )
        }
        Spacer(Modifier.height(12.dp))

        // ─── 折线图：每帧时间（1000/FPS）───────
        ChartCard("帧生成时间", tag = "1000/FPS") {
            // For example, 60 FPS gives 16.67 ms. A sample with FPS of 0 or less has no defined
            // frame time, so it becomes NaN instead of dividing by zero.
            LineChart(
                lines = listOf(
                    ChartLine("帧耗时", danger,
                        report.samples.map { if (it.fps > 0) 1000.0 / it.fps else Double.NaN }),
                ),
                xMax = report.durationSec.toDouble(),
                yMin = 0.0,
                yFormatter = { v -> "${v.toInt()}ms" },
            )
        }
        Spacer(Modifier.height(12.dp))

        // ─── 折线图：每个簇一条 CPU 频率线 ───────
        ChartCard("CPU 频率") {
            // An empty list means no sample has any frequency entry, so the card shows a no-data
            // text instead of an empty chart.
            val cpuLines = buildFreqLines(report)
            if (cpuLines.isEmpty()) {
                Text("无数据", color = textSub, fontSize = 12.sp)
            } else {
                LineChart(
                    lines = cpuLines,
                    xMax = report.durationSec.toDouble(),
                    yMin = 0.0,
                    yFormatter = { v -> "${v.toInt()}M" },
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // ─── 折线图：每核心 CPU 利用率（0..100%）───────
        ChartCard("CPU 利用率") {
            // Same rule as the frequency card: an empty list of core lines shows the no-data text.
            val loadLines = buildCpuLoadLines(report)
            if (loadLines.isEmpty()) {
                Text("无数据", color = textSub, fontSize = 12.sp)
            } else {
                // The y range is fixed at 0..100, so the scale does not change with the data.
                LineChart(
                    lines = loadLines,
                    xMax = report.durationSec.toDouble(),
                    yMin = 0.0, yMax = 100.0,
                    yFormatter = { v -> "${v.toInt()}%" },
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // ─── 折线图：GPU 负载 ─────────────────────
        ChartCard("GPU 负载") {
            // gpuLoad is passed through as is, with no NaN substitution.
            LineChart(
                lines = listOf(
                    ChartLine("GPU", primary, report.samples.map { it.gpuLoad }),
                ),
                xMax = report.durationSec.toDouble(),
                yMin = 0.0, yMax = 100.0,
                yFormatter = { v -> "${v.toInt()}%" },
            )
        }
    }
}

private fun buildFreqLines(r: FpsReport): List<ChartLine> {
    // The line count is the longest freq list over all samples. Samples with shorter lists get NaN
    // for the clusters they lack.
    val nClusters = r.samples.maxOfOrNull { it.freq.size } ?: 0
    if (nClusters == 0) return emptyList()
    // Colors repeat by index modulo 5, so a sixth cluster reuses primary.
    val colors = listOf(primary, warn, ok, danger, primary2)
    // Each value is divided by 1000 to match the axis "M" suffix. For example, 1800000 becomes
    // 1800.0.
    return (0 until nClusters).map { i ->
        ChartLine(
            name = "集群$i",
            color = colors[i % colors.size],
            yValues = r.samples.map { s ->
                s.freq.getOrNull(i)?.let { it / 1000.0 } ?: Double.NaN
            },
        )
    }
}

private fun buildCpuLoadLines(r: FpsReport): List<ChartLine> {
    // The core count comes from the longest cpuLoad list. Shorter lists are padded with NaN per
    // sample.
    val nCores = r.samples.maxOfOrNull { it.cpuLoad.size } ?: 0
    if (nCores == 0) return emptyList()
    // Eight colors repeat by modulo, so core 8 shares the color of core 0.
    val colors = listOf(
        primary, warn, ok, danger, primary2,
        Color(0xFF38BDF8),
        Color(0xFFF472B6),
        Color(0xFFA78BFA),
    )
    return (0 until nCores).map { i ->
        ChartLine(
            name = "核$i",
            color = colors[i % colors.size],
            yValues = r.samples.map { s -> s.cpuLoad.getOrNull(i) ?: Double.NaN },
        )
    }
}

@Composable
private fun ChartCard(
    title: String,
    tag: String? = null,
    content: @Composable () -> Unit,
) {
    // Forwards the title, the optional tag and the chart body to ToolCard unchanged.
    ToolCard(title = title, tag = tag) {
        content()
    }
}

/** FPS 最低 N% 的平均 FPS */
private fun pctLowFps(r: FpsReport, pct: Double): Double? {
    // Converts each sample to a frame time in ms. A sample with FPS of 0 or less counts as 1000
    // ms, the same as 1 FPS.
    val t = r.samples.map { if (it.fps > 0) 1000.0 / it.fps else 1000.0 }
    if (t.isEmpty()) return null
    val sorted = t.sorted()
    // n is at least 1. For example, 250 samples at 1% gives 2, and 50 samples gives 0.5, which
    // truncates to 0 and is then raised to 1.
    val n = maxOf(1, (sorted.size * pct / 100.0).toInt())
    // sorted 是帧耗时升序（最慢帧在末尾）→ 取最后 n 个再算平均耗时
    val v = sorted.takeLast(n).average()
    // The average is taken over frame times, not FPS, so slow frames weigh more. For example, 10
    // ms and 40 ms average to 25 ms, giving 40 FPS rather than the 62.5 you would get by averaging
    // the FPS values.
    return 1000.0 / v
}

/** 从 FpsReport.samples 算平均/最大/最小功耗 (W)；实测耗电优先 */
private fun powerStats(r: FpsReport): Triple<Double?, Double?, Double?> {
    // Only positive powW readings count. With none of them, energyWh is ignored too and all three
    // stats are null.
    val powers = r.samples.map { it.powW }.filter { it > 0 }
    if (powers.isEmpty()) return Triple(null, null, null)
    // When energyWh is present and the duration is positive, the average is energy divided by
    // hours. For example, 1.5 Wh over 1800 s gives 1.5 / 0.5 = 3 W. The max and min always come
    // from the samples.
    val avg = if (r.energyWh != null && r.durationSec > 0)
        r.energyWh / (r.durationSec / 3600.0) else powers.average()
    return Triple(avg, powers.max(), powers.min())
}
