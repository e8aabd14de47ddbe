/*
 * Shows a Compose screen for the thread overlay. From it the user can start or stop the overlay
 * service, get the draw-over-other-apps permission, set the panel size, and see a live preview of
 * the sampled threads. ThreadOverlayScreen holds the shared state. One loop re-reads the service's
 * running flag and the permission every 800 ms. A second loop, restarted whenever that running
 * flag changes, samples threads on the IO dispatcher every 1200 ms, but only while the overlay is
 * off. StatusCard, SwitchCard and PreviewCard only render the values passed to them. SizeCard
 * keeps its own width and row state, saves it through OverlaySize and then tells the service to
 * resize.
 */
package com.welsalio.toolbox.ui.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.OverlaySize
import com.welsalio.toolbox.data.OverlaySnapshot
import com.welsalio.toolbox.data.OverlayThread
import com.welsalio.toolbox.data.ThreadOverlaySampler
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.KVRow
import com.welsalio.toolbox.ui.components.PageHeader
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.overlay.ThreadOverlayService
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textSub
import com.welsalio.toolbox.ui.theme.warn
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Upper limit on preview rows, applied in PreviewCard after threads below 0.1% are filtered out.
 */
private const val PREVIEW_ROWS = 6

@Composable
fun ThreadOverlayScreen(onBack: () -> Unit) {
    // Back is always intercepted, so system back runs onBack instead of the default handling.
    BackHandler(enabled = true, onBack = onBack)
    val colors = MiuixTheme.colorScheme
    val context = LocalContext.current
    // Read once per composition; coerceAtLeast(1) makes sure the sampler is never built with a
    // core count of zero.
    val coreCount = remember { Runtime.getRuntime().availableProcessors().coerceAtLeast(1) }

    // These start from a one-time read and are kept current by the polling loop below. That loop
    // also picks up a permission granted after returning from the settings page opened by the
    // toggle.
    val overlayOn = remember { mutableStateOf(ThreadOverlayService.isRunning()) }
    val granted = remember { mutableStateOf(Settings.canDrawOverlays(context)) }

    // 每 ~800ms 刷新遮罩/授权状态。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this loop starts once and runs until the screen leaves composition,
        // which cancels it during delay.
        while (true) {
            overlayOn.value = ThreadOverlayService.isRunning()
            granted.value = Settings.canDrawOverlays(context)
            delay(800)
        }
    }

    // 实时预览采样：仅在遮罩未运行时拉根线程表并预览（避免与遮罩重复读 /proc）。
    val snapshot = remember { mutableStateOf<OverlaySnapshot?>(null) }
    // Keyed on the running flag: when it flips, the old sampling loop is cancelled and this block
    // runs again with the new value.
    LaunchedEffect(overlayOn.value) {
        if (overlayOn.value) {
            // Clearing the snapshot means that once the overlay is turned off again, the preview
            // shows its "sampling" text until the first new sample arrives, not stale data.
            snapshot.value = null
            return@LaunchedEffect
        }
        // A new sampler is built on each restart, so no sampler object is reused across on/off
        // cycles.
        val sampler = ThreadOverlaySampler(coreCount)
        while (true) {
            // The sample runs on the IO dispatcher so the blocking read stays off the main thread;
            // the result is written back to state after withContext returns.
            snapshot.value = withContext(Dispatchers.IO) { sampler.sample() }
            delay(1200)
        }
    }

    // The whole column scrolls, because the cards together can be taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .navigationBarsPadding(),
    ) {
        Spacer(Modifier.height(6.dp))
        PageHeader(
            title = "线程悬浮窗",
            subtitle = listOf(
                "在其他应用之上显示当前前台应用的线程、所在核心与占用。",
                "核心号是该线程最近一次运行所在的核，线程休眠时保留上一次的核。",
                "线程较多时只列出占用最高的几条，按占用从高到低排列。",
                "单条线程 100% = 占满一颗核心，与应用总和的口径一致。",
                "面板操作：单击折叠/展开，双击关闭，拖动移动；展开态下点线程行可绑定核心。",
                "悬浮窗跟随前台应用切换，切到桌面时显示桌面的线程。",
            ),
        )
        Spacer(Modifier.height(8.dp))

        StatusCard(overlayOn = overlayOn.value, granted = granted.value)
        Spacer(Modifier.height(14.dp))

        SwitchCard(
            overlayOn = overlayOn.value,
            granted = granted.value,
            onToggle = {
                if (overlayOn.value) {
                    ThreadOverlayService.stop(context)
                    // Set at once so the UI updates without waiting; the next poll of isRunning
                    // overwrites it if the service state differs.
                    overlayOn.value = false
                } else if (!Settings.canDrawOverlays(context)) {
                    // The package URI opens the overlay permission page for this app; no result is
                    // awaited, and the 800 ms poll notices the grant.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}"),
                        ),
                    )
                } else {
                    ThreadOverlayService.start(context)
                    overlayOn.value = true
                }
            },
        )
        Spacer(Modifier.height(14.dp))

        SizeCard()
        Spacer(Modifier.height(14.dp))

        PreviewCard(snapshot = snapshot.value, overlayOn = overlayOn.value)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun StatusCard(overlayOn: Boolean, granted: Boolean) {
    // The card's version slot is used as a short running/closed status label.
    ToolCard(glyph = null, name = "状态", version = if (overlayOn) "运行中" else "已关闭") {
        Badge(
            text = if (overlayOn) "悬浮窗显示中" else "悬浮窗未显示",
            tone = if (overlayOn) BadgeTone.Green else BadgeTone.Gray,
        )
        Spacer(Modifier.height(10.dp))
        KVRow(key = "监控对象", value = "前台应用自动跟随")
        KVRow(key = "刷新频率", value = "约 1 秒")
        KVRow(key = "数据来源", value = "root 读取 /proc 线程表")
        KVRow(key = "悬浮窗权限", value = if (granted) "已授权" else "未授权")
    }
}

@Composable
private fun SizeCard() {
    val colors = MiuixTheme.colorScheme
    val ctx = LocalContext.current
    // Both values are loaded from OverlaySize once and afterwards changed only through commit.
    val width = remember { mutableIntStateOf(OverlaySize.widthDp(ctx)) }
    val rows = remember { mutableIntStateOf(OverlaySize.rows(ctx)) }
    // A preset counts as active only if both width and rows match exactly. For example, one width
    // step of 8 dp away from a preset makes the label fall back to custom.
    val active = OverlaySize.PRESETS.find { it.widthDp == width.intValue && it.rows == rows.intValue }
    val currentLabel = active?.label ?: "自定义"

    // Clamps width to 100–260 dp and rows to 3–10, saves the clamped values, then notifies the
    // service. For example, 256 + 8 = 264 is stored as 260. Pressing plus again at 260 saves 260
    // again and still sends a resize notice.
    fun commit(w: Int, r: Int) {
        width.intValue = w.coerceIn(100, 260)
        rows.intValue = r.coerceIn(3, 10)
        OverlaySize.save(ctx, width.intValue, rows.intValue)
        ThreadOverlayService.notifyResize(ctx)
    }

    ToolCard(glyph = null, name = "面板大小", version = currentLabel) {
        Text(
            "预设档位一键切换；下面的加减可自由微调宽度和行数。修改会立即作用到正在显示的悬浮窗。",
            fontSize = 11.5.sp, color = textSub, lineHeight = 16.sp,
        )
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth()) {
            for ((idx, p) in OverlaySize.PRESETS.withIndex()) {
                // Same exact match as the header label, so at most the preset equal to the current
                // size is highlighted.
                val sel = p.widthDp == width.intValue && p.rows == rows.intValue
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (sel) primary else colors.surfaceVariant)
                        .clickable { commit(p.widthDp, p.rows) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        p.label, fontSize = 12.5.sp,
                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                        color = if (sel) Color.White else textSub,
                    )
                }
                // Spacers go only between tiles, so the weighted tiles line up with both card
                // edges.
                if (idx != OverlaySize.PRESETS.lastIndex) Spacer(Modifier.width(6.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        StepRow(
            label = "宽度",
            value = "${width.intValue} dp",
            onMinus = { commit(width.intValue - 8, rows.intValue) },
            onPlus = { commit(width.intValue + 8, rows.intValue) },
        )
        Spacer(Modifier.height(8.dp))
        StepRow(
            label = "行数",
            value = "${rows.intValue} 行",
            onMinus = { commit(width.intValue, rows.intValue - 1) },
            onPlus = { commit(width.intValue, rows.intValue + 1) },
        )
    }
}

@Composable
private fun StepRow(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    val colors = MiuixTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, fontSize = 13.sp, color = textSub, modifier = Modifier.weight(1f))
        StepButton("−", onMinus)
        Text(
            value, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            color = colors.onSurface, textAlign = TextAlign.Center,
            modifier = Modifier.width(72.dp),
        )
        StepButton("+", onPlus)
    }
}

@Composable
private fun StepButton(txt: String, onClick: () -> Unit) {
    val colors = MiuixTheme.colorScheme
    Box(
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(colors.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(txt, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = colors.onSurface)
    }
}

@Composable
private fun SwitchCard(overlayOn: Boolean, granted: Boolean, onToggle: () -> Unit) {
    ToolCard(glyph = null, name = "悬浮窗", version = null) {
        Text(
            text = if (overlayOn) "悬浮窗正在显示：拖动移动位置，单击折叠/展开，双击关闭。"
            else "开启后切到游戏或其他应用，悬浮窗会跟着显示该应用的线程与所在核心。",
            fontSize = 11.5.sp, color = textSub, lineHeight = 16.sp,
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onToggle,
            modifier = Modifier.fillMaxWidth(),
            colors = if (overlayOn) ButtonDefaults.buttonColors(danger) else ButtonDefaults.buttonColors(primary),
        ) {
            Text(
                text = if (overlayOn) "关闭悬浮窗" else "开启悬浮窗",
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            )
        }
        // The permission hint appears only while the permission is missing, matching the settings
        // redirect in the toggle.
        if (!granted) {
            Spacer(Modifier.height(8.dp))
            Text(
                "首次开启需要「显示在其他应用上层」权限，会跳转到系统设置授权。",
                fontSize = 11.sp, color = warn,
            )
        }
    }
}

@Composable
private fun PreviewCard(snapshot: OverlaySnapshot?, overlayOn: Boolean) {
    ToolCard(
        glyph = null,
        name = "线程预览",
        version = if (overlayOn) "见悬浮窗" else null,
    ) {
        // Branch order matters. A running overlay always shows the paused message, even if a
        // snapshot exists. Null means no sample yet. A failed root check shows the sampler's error
        // or a default text before any thread data.
        when {
            overlayOn -> Text(
                "悬浮窗运行期间，预览暂停，避免重复读取线程表。",
                fontSize = 11.5.sp, color = textSub,
            )
            snapshot == null -> Text("正在采样…", fontSize = 12.sp, color = textSub)
            !snapshot.rootOk -> {
                Text(snapshot.error ?: "未获取 Root 权限", fontSize = 12.sp, color = danger)
                Spacer(Modifier.height(4.dp))
                Text("线程与核心信息需要 root 读取 /proc。", fontSize = 11.sp, color = textSub)
            }
            else -> {
                val pkg = snapshot.pkg
                // Null and empty package are treated the same: no foreground app was found.
                if (pkg.isNullOrEmpty()) {
                    Text("未检测到前台应用", fontSize = 12.sp, color = textSub)
                } else {
                    Text(
                        pkg, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                        color = MiuixTheme.colorScheme.onSurfaceContainer,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    // Locale.US keeps the decimal point as "." whatever the device locale is.
                    Text(
                        String.format(
                            Locale.US, "%d 线程 · 活跃 %d · 合计 %.1f%%",
                            snapshot.threadCount, snapshot.activeCount, snapshot.totalPercent,
                        ),
                        fontSize = 11.sp, color = textSub,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Threads under 0.1% are dropped and up to six of the rest are shown, in the
                    // snapshot's order. A thread at 0.05% is left out, and if every thread is
                    // below 0.1% the empty message is shown.
                    val active = snapshot.threads.filter { it.percent >= 0.1f }.take(PREVIEW_ROWS)
                    if (active.isEmpty()) {
                        Text("当前没有活跃线程", fontSize = 12.sp, color = textSub)
                    } else {
                        active.forEachIndexed { i, t ->
                            if (i > 0) Spacer(Modifier.height(7.dp))
                            PreviewRow(t)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PreviewRow(thread: OverlayThread) {
    val colors = MiuixTheme.colorScheme
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Box(
            modifier = Modifier
                .width(30.dp)
                .background(colors.primary.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                .padding(vertical = 3.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (thread.cpu >= 0) "C${thread.cpu}" else "--",
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                color = colors.primary,
            )
        }
        Text(
            text = thread.name,
            fontSize = 12.5.sp,
            color = colors.onSurfaceContainer,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Values of 10% or more get no decimals, smaller ones get one: 12.34 shows as "12%", 3.27
        // as "3.3%". From 20% up, the text uses the primary color.
        Text(
            text = if (thread.percent >= 10f)
                String.format(Locale.US, "%.0f%%", thread.percent)
            else
                String.format(Locale.US, "%.1f%%", thread.percent),
            fontSize = 12.sp,
            color = if (thread.percent >= 20f) colors.primary else textSub,
        )
    }
}
