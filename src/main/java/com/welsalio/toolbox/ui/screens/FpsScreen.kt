/*
 * Shows the game high-refresh tab as a read-only view of an FpsState, with no controls. The master
 * module state feeds the banner, the status card and the probe card. The log tail feeds its own
 * card. StatusCard and DescCard read data only when master is ModuleState.Ready, and any other
 * state falls back to placeholder or "not running" text.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.data.model.FpsState
import com.welsalio.toolbox.data.model.FpsStatus
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.ui.components.Badge
import com.welsalio.toolbox.ui.components.BadgeTone
import com.welsalio.toolbox.ui.components.InfoRow
import com.welsalio.toolbox.ui.components.Probe
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.textSub

import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Text

/** 游戏高刷 tab —— 只读三路通话检测,不可操作。 */
@Composable
fun FpsScreen(fps: FpsState) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    ) {
        ModuleBanner(fps.master)
        StatusCard(fps.master)
        Spacer(Modifier.height(14.dp))
        // For any non-Ready state this passes null, so DescCard shows the not-running text on all
        // three probes.
        DescCard((fps.master as? ModuleState.Ready)?.data?.daemonAlive)
        Spacer(Modifier.height(14.dp))
        LogCard(fps.logTail)
    }
}

@Composable
private fun StatusCard(state: ModuleState<FpsStatus>) {
    // s is null unless the state is Ready. Every read below then falls back: the switch counts as
    // off, the badge turns orange and the value row shows "--".
    val s = (state as? ModuleState.Ready)?.data
    ToolCard(whiteRing = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only a value of exactly 1 counts as forced. Null, 0 or any other number shows
                // the system-default text.
                Text(
                    if (s?.frcSwitch == 1) "强制高刷" else "系统默认",
                    fontSize = 19.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    if (s?.frcSwitch == 1) "微信通话中已锁定高刷新率" else "微信通话时未强制高刷",
                    fontSize = 12.sp, color = textSub,
                )
            }
            // Comparing with true maps a null status to false, so a missing status reads as a
            // stopped daemon.
            val alive = s?.daemonAlive == true
            Badge(if (alive) "守护运行中" else "守护未运行", if (alive) BadgeTone.Green else BadgeTone.Orange)
        }
        Spacer(Modifier.height(14.dp))
        InfoRow("frc_switch 值", s?.frcSwitch?.toString() ?: "--")
    }
}

@Composable
private fun DescCard(alive: Boolean?) {
    ToolCard(title = "三路通话检测") {
        // All three probes share this one value, derived from daemon liveness alone, so they never
        // show different states.
        val v = if (alive == true) "监听中" else "守护未运行"
        Probe("视频通话 · 相机占用", v)
        HorizontalDivider(color = Color(0xFF_F0_F2_F7))
        Probe("语音通话 · 通信音频模式", v)
        HorizontalDivider(color = Color(0xFF_F0_F2_F7))
        Probe("通话悬浮窗 · PiP 窗口", v)
        Spacer(Modifier.height(10.dp))
        Text(
            "任一通路命中即判定通话中，任一游戏进程存活即强制高刷。",
            fontSize = 11.sp, color = textSub, lineHeight = 15.sp,
        )
        // The command string is only displayed here. This composable does not run it.
        Text(
            "动作：settings put global gamebooster_frc_switch_cross_process 1，通话退出自动恢复 0",
            fontSize = 11.sp, color = textSub, lineHeight = 15.sp,
        )
    }
}

@Composable
private fun LogCard(log: String?) {
    ToolCard(title = "日志尾部", tag = "仅展示") {
        // A null or blank log gives an empty list. trimEnd drops a trailing newline, so no blank
        // last row is drawn.
        val lines = log?.trimEnd()?.takeIf { it.isNotEmpty() }?.lines().orEmpty()
        if (lines.isEmpty()) {
            Text("无日志（守护未运行或尚未写日志）", fontSize = 12.sp, color = textSub)
        } else {
            Column {
                for (ln in lines.takeLast(24)) {
                    Text(ln, fontSize = 10.5.sp, color = textSub, lineHeight = 15.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
