package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.ChargeHistory
import com.welsalio.toolbox.data.model.ChargeHistorySample
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.ChartAxis
import com.welsalio.toolbox.ui.components.ChartLine
import com.welsalio.toolbox.ui.components.LineChart
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.ok
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn
import top.yukonga.miuix.kmp.basic.Text
import java.util.Locale

/** 本次充电的功率 / 温度曲线，右上角显示已充电时长。 */
@Composable
private fun HistoryCard(state: ModuleState<ChargeHistory>) {
    // Elapsed time of the last sample as m:ss, with minutes not wrapped at an hour: 125 s gives
    // "2:05", 3725 s gives "62:05". Null hides the label when not Ready or when there are no
    // samples.
    val summary = when (state) {
        is ModuleState.Ready -> state.data.samples.lastOrNull()?.let {
            "%d:%02d".format(it.relSec / 60, it.relSec % 60)
        }
        else -> null
    }
    ToolCard(title = "本次充电 · 功率 / 温度", right = summary) {
        when (state) {
            is ModuleState.Ready -> HistoryChart(state.data.samples)
            is ModuleState.Missing -> Text(
                "charge-daemon 未运行（无 history.csv）",
                color = textSub, fontSize = 12.sp,
            )
            is ModuleState.Error -> Text(state.reason, color = textSub, fontSize = 12.sp)
            is ModuleState.Loading -> Text("加载中…", color = textSub, fontSize = 12.sp)
        }
    }
}

@Composable
private fun HistoryChart(list: List<ChargeHistorySample>) {
    // Returning here is what keeps list.last() below from throwing on an empty list; the card
    // shows a placeholder instead of a chart.
    if (list.isEmpty()) {
        Text("暂无充电记录", color = textSub, fontSize = 12.sp)
        return
    }
    val power = list.map { it.powerW }
    val temp = list.map { it.tempC }
    val totalSec = list.last().relSec.toDouble()

    LineChart(
        lines = listOf(
            ChartLine(name = "功率", color = ok, values = power, axis = ChartAxis.Left),
            ChartLine(name = "温度", color = warn, values = temp, axis = ChartAxis.Right),
        ),
        yMin = 0.0,
        yLabelFormat = { v -> "%.1f".format(Locale.US, v) },
        yRightMin = 0.0,
        yRightLabelFormat = { v -> "%.0f°".format(Locale.US, v) },
        // Without elapsed time the x range is left to the chart.
        xMax = if (totalSec > 0.0) totalSec else null,
    )
}

/**
 * Unknown phase codes are shown raw; null shows "--".
 */
private fun phaseName(p: String?): String = when (p) {
    "idle" -> "空闲"
    "cc" -> "恒流（快充）"
    "cv_taper" -> "恒压涓流"
    "full" -> "已充满"
    else -> p ?: "--"
}
