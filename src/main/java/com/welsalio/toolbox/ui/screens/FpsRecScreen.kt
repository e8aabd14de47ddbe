/*
 * Renders the FPS recording screen from a FpsRecState snapshot, stacking status, overlay toggle,
 * record control and history cards in one scrolling column. State flows one way: the cards read
 * state.status and state.records, and user actions go out through FpsRecController calls launched
 * on the screen's coroutine scope or through onOpenReport. The only local state is the overlay
 * switch, which toggleOverlay updates by returning the new on/off value. On first composition a
 * one-off check resets a stale monitor mode to idle when the overlay service is not running. The
 * private formatting helpers at the end turn epoch seconds, durations, package names and FPS
 * values into display strings.
 */
package com.welsalio.toolbox.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.model.FpsRecState
import com.welsalio.toolbox.data.model.FpsRecStatus
import com.welsalio.toolbox.data.model.FpsRecord
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.source.FpsRecController
import com.welsalio.toolbox.data.source.FpsRecSource
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.ModePills
import com.welsalio.toolbox.ui.components.StatTile
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.overlay.FpsOverlayService
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.ok
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Text

/**
 * 帧率录制工具页。
 * 覆盖范围：
 * 1) 页面状态（空闲/监控/录制）；
 * 2) 悬浮窗开关（委托给 FpsOverlayService）；
 * 3) 录制控制（开始/停止）；
 * 4) 历史记录列表（点击进入详情）。
 */
@Composable
fun FpsRecScreen(
    state: FpsRecState,
    onOpenReport: (FpsRecord) -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    /** 悬浮窗本地开关状态，初始值取自服务当前是否在运行。 */
    var overlayOn by rememberSaveable { mutableStateOf(FpsOverlayService.isRunning()) }

    // 进入页面时校准一次：悬浮窗未运行但状态仍为 monitor 时，重置到 idle。
    LaunchedEffect(Unit) {
        // The running check comes first so a live overlay keeps its monitor mode; only an orphaned
        // monitor status, with no overlay to show it, is downgraded.
        if (FpsOverlayService.isRunning()) return@LaunchedEffect
        val rec = FpsRecSource.readStatus()
        // Any non-Ready status yields a null mode, so nothing is reset while the status is
        // loading, missing or failed.
        val mode = (rec as? ModuleState.Ready)?.data?.mode
        if (mode == "monitor") FpsRecController.toIdle()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ModuleBanner(state.status)
        StatusCard(state.status)
        Spacer(Modifier.height(14.dp))
        OverlayCard(
            overlayOn = overlayOn,
            onToggle = { overlayOn = toggleOverlay(ctx, overlayOn, scope) },
        )
        Spacer(Modifier.height(14.dp))
        // Stopping calls toMonitor, not toIdle, so after a recording ends the screen falls back to
        // the overlay's monitor mode instead of idle.
        ControlCard(state.status, onStart = { scope.launch { FpsRecController.startRecord() } }, onStop = { scope.launch { FpsRecController.toMonitor() } })
        Spacer(Modifier.height(14.dp))
        HistoryCard(state.records, onOpenReport = onOpenReport)
    }
}

/* ───── 状态卡片 ───── */

/**
 * 当前 FPS 状态卡：
 * - 展示模式徽章、采样指标、录制时长、目标应用。
 */
@Composable
private fun StatusCard(state: ModuleState<FpsRecStatus>) {
    // A non-Ready state gives s == null, which makes recording false and mode "idle", so the card
    // always renders with placeholder values.
    val s = (state as? ModuleState.Ready)?.data
    val recording = s?.recording == true
    val mode = s?.mode ?: "idle"

    ToolCard(defaultPadding = true) {
        ModePills(
            modes = listOf("idle" to "空闲", "monitor" to "悬浮显示", "record" to "记录中"),
            current = mode,
        )
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StatTile(
                "当前 FPS",
                fpsText(s?.fps),
                "",
                modifier = Modifier.weight(1f),
                valueFontSize = 24.sp,
            )
            // The second tile changes meaning with the recording flag: elapsed time while
            // recording, otherwise the shortened sampled package name or a dash.
            StatTile(
                if (recording) "已记录" else "采样包",
                if (recording) elapsedText(s?.startEpoch) else (shortPkgName(s?.pkg) ?: "—"),
                "",
                modifier = Modifier.weight(1f),
                valueFontSize = 16.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        KVRow(
            key = "监控目标",
            value = when {
                recording -> shortPkgName(s?.pkg) ?: "未知"
                mode == "monitor" -> "前台应用自动跟踪"
                else -> "—"
            },
            valueColor = if (recording) ok else textSub,
        )
        // The sample count row is shown only while recording and only when samples is non-null.
        s?.samples?.takeIf { recording }?.let {
            KVRow(key = "采样样本数", value = it.toString())
        }
    }
}

/* ───── 悬浮窗开关卡 ───── */

/**
 * 悬浮窗开关卡：
 * - 在权限缺失时给出提示；
 * - 开关动作由 onToggle 处理。
 */
@Composable
private fun OverlayCard(
    overlayOn: Boolean,
    onToggle: () -> Unit,
) {
    val ctx = LocalContext.current
    // The permission is read on each recomposition rather than observed, so the warning below
    // updates only when this card recomposes after the user returns from settings.
    val canDraw = Settings.canDrawOverlays(ctx)

    ToolCard(
        title = "悬浮窗",
        subtitle = if (overlayOn) "已显示" else "已关闭",
    ) {
        Text(
            if (overlayOn)
                "悬浮胶囊显示实时 FPS，点按开始/停止记录，拖动移动位置。"
            else
                "开启后可在游戏内实时查看 FPS，点按胶囊开始/停止记录。",
            color = textSub,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onToggle,
            modifier = Modifier.fillMaxWidth(),
            colors = if (overlayOn) ButtonDefaults.buttonColors(containerColor = danger)
                     else ButtonDefaults.buttonColors(containerColor = primary),
        ) {
            Text(
                if (overlayOn) "关闭悬浮窗" else "开启悬浮窗",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        if (!canDraw) {
            Spacer(Modifier.height(8.dp))
            Text(
                "需要「悬浮窗」权限，首次开启会跳转到系统设置授权。",
                color = warn,
                fontSize = 11.sp,
            )
        }
    }
}

private fun toggleOverlay(
    ctx: Context,
    overlayOn: Boolean,
    scope: CoroutineScope,
): Boolean {
    // When the overlay is on, the service is stopped without touching the controller mode; the
    // next screen entry's check handles a leftover monitor status.
    if (overlayOn) {
        ctx.stopService(Intent(ctx, FpsOverlayService::class.java))
        return false
    }
    // 权限检查
    if (!Settings.canDrawOverlays(ctx)) {
        // Without overlay permission, the system settings page for this package is opened and
        // false is returned, so the user must tap again after granting it.
        ctx.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${ctx.packageName}"),
            )
        )
        return false
    }
    // The foreground service is started before switching to monitor mode, and true is returned
    // immediately without waiting for either to finish.
    ctx.startForegroundService(Intent(ctx, FpsOverlayService::class.java))
    // 启动悬浮窗即切换到 monitor 模式
    scope.launch { FpsRecController.toMonitor() }
    return true
}

/* ───── 录制控制卡 ───── */

/**
 * 录制控制卡：
 * - 根据当前录制态决定按钮语义（开始录制 / 停止录制）；
 * - 提示文案强调“实时采样”和“停止后生成 summary”。
 */
@Composable
private fun ControlCard(
    state: ModuleState<FpsRecStatus>,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    val s = (state as? ModuleState.Ready)?.data
    val recording = s?.recording == true

    ToolCard(
        title = "记录控制",
    ) {
        Text(
            if (recording)
                "正在记录中，点击停止结束本次记录并生成 JSONL 文件。"
            else
                "开始记录后每秒采样 FPS 与硬件数据，停止时写入 summary。",
            color = textSub,
            fontSize = 11.5.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(12.dp))
        // The same button swaps both handler and colour on the recording flag, so exactly one of
        // onStart or onStop is reachable at a time.
        Button(
            onClick = if (recording) onStop else onStart,
            modifier = Modifier.fillMaxWidth(),
            colors = if (recording) ButtonDefaults.buttonColors(containerColor = danger)
                     else ButtonDefaults.buttonColors(containerColor = primary),
        ) {
            Text(
                if (recording) "■ 停止记录" else "● 开始记录",
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/* ───── 历史记录卡 ───── */

/**
 * 历史记录卡：
 * - 管理加载、空态、错误态的统一展示；
 * - 点击记录时回调 onOpenReport。
 */
@Composable
private fun HistoryCard(
    state: ModuleState<List<FpsRecord>>,
    onOpenReport: (FpsRecord) -> Unit,
) {
    ToolCard(
        title = "历史记录",
        subtitle = if (state is ModuleState.Ready) "${state.data.size} 条" else null,
    ) {
        when (state) {
            is ModuleState.Ready -> {
                val records = state.data
                if (records.isEmpty()) {
                    Text("暂无记录，开始一次记录后会出现在这里", color = textSub, fontSize = 12.sp)
                } else {
                    records.forEachIndexed { i, r ->
                        HistoryRow(r, onClick = { onOpenReport(r) })
                        // Dividers are drawn only between rows, so three records produce two
                        // dividers and a single record produces none.
                        if (i < records.size - 1) {
                            HorizontalDivider(color = Color(0xFFF0F2F7L))
                        }
                    }
                }
            }
            is ModuleState.Missing -> Text(state.reason, color = textSub, fontSize = 12.sp)
            is ModuleState.Error -> Text(state.reason, color = warn, fontSize = 12.sp)
            ModuleState.Loading -> Text("加载中…", color = textSub, fontSize = 12.sp)
        }
    }
}

/**
 * 历史记录单行项。
 * - 左侧展示应用、时间、时长、样本数；
 * - 右侧展示平均 FPS Badge，按高低切换颜色。
 */
@Composable
private fun HistoryRow(record: FpsRecord, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                record.pkg.ifBlank { "未知应用" },
                fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "${fmtDate(record.epoch)} · ${fmtDuration(record.durationSec)} · ${record.samples} 样本",
                color = textSub, fontSize = 10.5.sp,
            )
        }
        Badge(
            text = record.avgFps?.let { "${it.toInt()} FPS" } ?: "无数据",
            tone = when {
                (record.avgFps ?: 0.0) >= 55.0 -> BadgeTone.Green
                (record.avgFps ?: 0.0) >= 30.0 -> BadgeTone.Blue
                else -> BadgeTone.Orange
            },
        )
    }
}

/* ───── 通用格式化 ───── */

private fun fpsText(v: Double?): String {
    val n = v ?: return "—"
    // Both null and non-positive values show a dash, and positive values are truncated, so 59.9
    // becomes "59".
    return if (n > 0) n.toInt().toString() else "—"
}

/**
 * 返回“已录制时长”文案。
 * 该文案会随组件重组刷新，用于实时展示采样进度。
 */
private fun elapsedText(startEpoch: Long?): String {
    if (startEpoch == null) return "00:00"
    // startEpoch is in seconds, matching currentTimeMillis divided by 1000; a start time in the
    // future is clamped to zero instead of showing a negative duration.
    val diff = maxOf(0L, System.currentTimeMillis() / 1000 - startEpoch)
    val min = diff / 60
    val sec = diff % 60
    // Minutes are not rolled into hours: 125 seconds gives "02:05", and 3700 seconds gives
    // "61:40".
    return "%02d:%02d".format(min, sec)
}

private fun shortPkgName(pkg: String?): String? {
    if (pkg.isNullOrBlank()) return null
    // The match is a plain substring test, so "com.android.launcher3" or any package containing
    // "systemui" maps to the home-screen label.
    if ("launcher" in pkg || "systemui" in pkg) return "桌面"
    // Only the last dotted segment is kept, so "com.example.game" becomes "game"; a name with no
    // dot is returned whole.
    return pkg.substringAfterLast('.')
}

private fun fmtDate(epoch: Long): String {
    // A new formatter is built on each call, using the default locale and the device time zone for
    // display.
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    // Record epochs are in seconds and are scaled to milliseconds for Date.
    return fmt.format(Date(epoch * 1000))
}

private fun fmtDuration(sec: Int): String = when {
    // Durations of a minute or more split into minutes and seconds, so 125 gives "2分5秒" and 60
    // gives "1分0秒", while 45 gives "45秒".
    sec >= 60 -> "%d分%d秒".format(sec / 60, sec % 60)
    else -> "${sec}秒"
}
