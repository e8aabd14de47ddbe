package com.welsalio.toolbox.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.welsalio.toolbox.data.AppKiller
import com.welsalio.toolbox.data.AppUsage
import com.welsalio.toolbox.data.BatteryStats
import com.welsalio.toolbox.data.CpuSnapshot
import com.welsalio.toolbox.data.DiskStats
import com.welsalio.toolbox.data.MemoryStats
import com.welsalio.toolbox.data.PageSnapshot
import com.welsalio.toolbox.data.SceneMetrics
import com.welsalio.toolbox.data.ThreadInfo
import com.welsalio.toolbox.data.UsageSnapshot
import com.welsalio.toolbox.data.model.AppState
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.AppActionDialog
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.Ring
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.textSub
import java.util.Locale
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 首页显示的高占用 App 条数 */
private const val TOP_APPS = 8

/** An app usage item with its label and optional icon, awaiting an action. */
private data class PendingAppAction(
    val item: AppUsage,
    val label: String,
    val icon: ImageBitmap?,
)

/**
 * 首页：CPU / 内存 / 电池 / 磁盘 / 高占用 App / 活跃线程，显示期间每秒快查、每 15 秒刷新候选池。
 * 点 App 弹出操作框（强制停止）；「全部应用」作为首页的详情页打开，经 [onHomeDetailChange] 告知外层。
 */
@Composable
fun HomeScreen(state: AppState.Data, onHomeDetailChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    var showAllApps by rememberSaveable { mutableStateOf(false) }
    var pending by remember { mutableStateOf<PendingAppAction?>(null) }
    LaunchedEffect(showAllApps) { onHomeDetailChange(showAllApps) }
    // 离开首页时把详情状态复位，外层的底栏不会一直隐藏
    DisposableEffect(Unit) { onDispose { onHomeDetailChange(false) } }

    if (showAllApps) {
        AllAppsScreen(
            onBack = { showAllApps = false },
            onSelect = { app, label, icon -> pending = PendingAppAction(app, label, icon) },
        )
    } else {
        HomePage(state, onOpenApp = { pending = it }, onShowAll = { showAllApps = true })
    }

    pending?.let { p ->
        AppActionDialog(
            pkg = p.item.key,
            label = p.label,
            icon = p.icon,
            canKill = AppKiller.isStoppable(p.item.key, p.item.isApp),
            onViewDetail = { openAppDetails(context, p.item.key) },
            onResult = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
            onDismiss = { pending = null },
        )
    }
}

@Composable
private fun HomePage(state: AppState.Data, onOpenApp: (PendingAppAction) -> Unit, onShowAll: () -> Unit) {
    val page = remember { mutableStateOf(SceneMetrics.lastPage ?: PageSnapshot()) }
    val updating = remember { mutableStateOf(false) }
    // 只在首页组合期间轮询，离开即随协程取消
    LaunchedEffect(Unit) { pollPage(updating, page) }
    LaunchedEffect(Unit) { pollUsage(page) }
    val p = page.value
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("首页", fontSize = 30.sp, fontWeight = FontWeight.SemiBold, color = MiuixTheme.colorScheme.onBackground)
            Text(
                listOfNotNull(state.system.deviceModel, if (updating.value) "采样中…" else "每秒刷新").joinToString(" · "),
                fontSize = 13.sp, color = MiuixTheme.colorScheme.onBackgroundVariant,
            )
        }
        sceneItem(state)
        item { CpuCard(p.cpu) }
        item { MemoryCard(p.memory) }
        item { BatteryCard(p.battery) }
        item { DiskCard(p.disk) }
        item { AppsCard(p.usage, onOpenApp, onShowAll) }
        threadItems(p.threads)
    }
}

/** 装了调度模块时显示当前场景与在线核心 */
private fun LazyListScope.sceneItem(state: AppState.Data) {
    val raw = (state.soc.scene as? ModuleState.Ready)?.data ?: return
    if ("sched_optimizer" !in state.installedModules) return
    val cpus = (state.soc.sceneCpus as? ModuleState.Ready)?.data?.get(raw) ?: sceneCpus(raw)
    item {
        ToolCard(title = "调度场景", tag = sceneName(raw)) {
            Text(sceneDesc(raw), fontSize = 12.sp, color = textSub)
            KVRow("在线核心", cpus.joinToString(" "))
        }
    }
}

private fun LazyListScope.threadItems(threads: List<ThreadInfo>) {
    item { Text("活跃线程", fontSize = 12.sp, color = textSub, modifier = Modifier.padding(start = 4.dp, top = 4.dp)) }
    val content = ThreadItemContent(threads)
    items(
        count = threads.size,
        key = ThreadKeyFn({ it.tid }, threads),
        contentType = ThreadContentTypeFn(NullItemKey, threads),
    ) { idx -> with(content) { Content(idx) } }
}

@Composable
private fun CpuCard(cpu: CpuSnapshot) {
    ToolCard(title = "CPU", tag = cpu.cpuTempC?.let { String.format(Locale.US, "%.1f°C", it) }) {
        if (cpu.error != null) Text("采样失败：${cpu.error}", fontSize = 12.sp, color = danger)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ring(cpu.totalLoad, pct(cpu.totalLoad), "总负载", size = 64.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                cpu.clusters.forEach { c ->
                    KVRow("${c.label} ${c.cores.joinToString(",")}", "${freq(c.avgFreqKhz)} · ${pct(c.load)}")
                }
            }
        }
        // 各核：编号 + 当前频率 + 负载
        cpu.cores.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { core ->
                    Column(
                        Modifier.weight(1f)
                            .background(MiuixTheme.colorScheme.secondaryContainer, RoundedCornerShape(8.dp))
                            .padding(vertical = 5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("CPU${core.index}", fontSize = 10.sp, color = textSub)
                        Text(freq(core.curFreqKhz), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                        Text(pct(core.load), fontSize = 10.sp, color = textSub)
                    }
                }
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun MemoryCard(m: MemoryStats) {
    ToolCard(title = "内存", tag = "可用 ${gb(m.availKb)}") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ring(m.ramRatio * 100f, pct(m.ramRatio * 100f), "已用", size = 64.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                KVRow("已用 / 总计", "${gb(m.usedKb)} / ${gb(m.totalKb)}")
                KVRow("Swap", "${gb(m.swapUsedKb)} / ${gb(m.swapTotalKb)}")
                if (m.zramAlgo.isNotEmpty()) {
                    KVRow("ZRAM ${m.zramAlgo}", String.format(Locale.US, "压缩比 %.2fx", m.comprRatio))
                }
            }
        }
    }
}

@Composable
private fun BatteryCard(b: BatteryStats) {
    val status = when (b.status.lowercase()) {
        "charging" -> "充电中"
        "discharging" -> "放电中"
        "full" -> "已充满"
        "not charging" -> "未充电"
        else -> b.status
    }
    ToolCard(title = "电池", tag = status.ifEmpty { null }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Ring((b.capacity ?: 0).toFloat(), b.capacity?.let { "$it%" } ?: "—", "电量", size = 64.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                KVRow("温度", b.tempC?.let { String.format(Locale.US, "%.1f°C", it) } ?: "—")
                KVRow("电压", b.voltageV?.let { String.format(Locale.US, "%.2f V", it) } ?: "—")
                KVRow("电流", b.currentMa?.let { String.format(Locale.US, "%.0f mA", it) } ?: "—")
                KVRow("功率", b.powerW?.let { String.format(Locale.US, "%.2f W", it) } ?: "—")
            }
        }
        if (b.cycleCount != null) KVRow("循环次数", "${b.cycleCount} 次")
        if (b.fullMah != null) {
            KVRow("满电容量", "${b.fullMah} / ${b.designMah ?: "—"} mAh" + (b.healthPct?.let { " ($it%)" } ?: ""))
        }
        if (b.health.isNotEmpty()) KVRow("健康", b.health)
    }
}

@Composable
private fun DiskCard(d: DiskStats) {
    ToolCard(title = "磁盘", tag = "繁忙 ${pct(d.busyPercent)}") {
        KVRow("读取", speed(d.readBps))
        KVRow("写入", speed(d.writeBps))
        d.topApps.take(3).forEach { a -> KVRow(a.label, "读 ${speed(a.readBps)} · 写 ${speed(a.writeBps)}") }
    }
}

@Composable
private fun AppsCard(usage: UsageSnapshot, onOpenApp: (PendingAppAction) -> Unit, onShowAll: () -> Unit) {
    ToolCard(title = "高占用应用", tag = "100% = 1 核") {
        if (usage.error != null) Text("采样失败：${usage.error}", fontSize = 12.sp, color = danger)
        if (usage.items.isEmpty()) Text("正在统计…", fontSize = 12.sp, color = textSub)
        usage.items.take(TOP_APPS).forEach { AppUsageRow(it, onOpenApp) }
        Text(
            "查看全部应用",
            modifier = Modifier.fillMaxWidth().clickable(onClick = onShowAll).padding(top = 10.dp),
            color = MiuixTheme.colorScheme.primary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun AppUsageRow(app: AppUsage, onOpenApp: (PendingAppAction) -> Unit) {
    val pm = LocalContext.current.packageManager
    // 应用名与图标取自 PackageManager，查不到时用采样得到的 label、首字母
    val label = remember(app.key) {
        if (!app.isApp) app.label
        else runCatching { pm.getApplicationLabel(pm.getApplicationInfo(app.key, 0)).toString() }.getOrDefault(app.label)
    }
    val icon = remember(app.key) {
        if (!app.isApp) null else runCatching { pm.getApplicationIcon(app.key).toBitmap(64, 64).asImageBitmap() }.getOrNull()
    }
    Row(
        Modifier.fillMaxWidth().clickable { onOpenApp(PendingAppAction(app, label, icon)) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(28.dp).background(MiuixTheme.colorScheme.secondaryContainer, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (icon != null) Image(icon, null, Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
            else Text(label.take(1).uppercase(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = textSub)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                (if (app.processCount > 1) "${app.processCount} 进程 · " else "") + mem(app.rssKb),
                fontSize = 10.sp, color = textSub,
            )
        }
        Text(String.format(Locale.US, "%.1f%%", app.percent), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 线程行：所在核心 + 线程名 + 占用 */
@Composable
internal fun ThreadRow(thread: ThreadInfo) {
    val colors = MiuixTheme.colorScheme
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 3.dp),
    ) {
        Box(
            Modifier.width(30.dp).background(colors.primary.copy(alpha = 0.12f), RoundedCornerShape(6.dp)).padding(vertical = 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (thread.cpu >= 0) "C${thread.cpu}" else "--", fontSize = 10.sp, fontFamily = FontFamily.Monospace, color = colors.primary)
        }
        Text(thread.name, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text("${thread.pid}", fontSize = 10.sp, color = textSub)
        Text(String.format(Locale.US, "%.1f%%", thread.percent), fontSize = 12.sp, color = textSub)
    }
}

private fun openAppDetails(context: Context, pkg: String) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

private fun pct(v: Float): String = String.format(Locale.US, "%.0f%%", v)

/** kHz → GHz / MHz */
private fun freq(khz: Long): String = when {
    khz <= 0 -> "—"
    khz >= 1_000_000 -> String.format(Locale.US, "%.2f GHz", khz / 1_000_000.0)
    else -> "${khz / 1000} MHz"
}

private fun gb(kb: Long): String = String.format(Locale.US, "%.1f GB", kb / 1_048_576.0)

private fun mem(kb: Long): String = when {
    kb <= 0 -> "—"
    kb >= 1_048_576 -> String.format(Locale.US, "%.2f GB", kb / 1_048_576.0)
    else -> "${kb / 1024} MB"
}

private fun speed(bps: Long): String = when {
    bps >= 1_048_576 -> String.format(Locale.US, "%.1f MB/s", bps / 1_048_576.0)
    bps >= 1024 -> String.format(Locale.US, "%.0f KB/s", bps / 1024.0)
    else -> "$bps B/s"
}
