/*
 * Renders a full-screen welcome and risk-notice overlay whose confirm button stays disabled until
 * a countdown finishes. WelcomeDialog holds one piece of state, the remaining seconds. A launched
 * coroutine lowers it once per second, and each change recomposes the footer button's enabled
 * flag, colours and label. The body is built from two private row helpers: InfoItem for
 * icon-plus-text feature notes and Disclaimer for bullet lines. The caller learns of acceptance
 * only through onAccept, because the dialog keeps no record of it.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AdminPanelSettings
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

// 需要 Root 与参数风险说明；底部主按钮需读完倒计时后才可点。
@Composable
fun WelcomeDialog(onAccept: () -> Unit) {
    val colors = MiuixTheme.colorScheme
    val ctx = LocalContext.current
    // Keyed on the context, so the package lookup runs once rather than on every recomposition.
    // runCatching absorbs a failed lookup, and the elvis operator also covers a null versionName;
    // both cases show "1.0".
    val versionName = remember(ctx) {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "1.0"
    }

    // 强制阅读：倒计时归零才允许确认
    var remain by remember { mutableIntStateOf(READ_SECONDS) }
    // A Unit key starts this loop once per entry into composition. Because `remain` is also
    // remembered, leaving and re-entering composition restarts the countdown from READ_SECONDS.
    // Starting from 10, the loop makes ten one-second waits and stops when `remain` reaches 0, so
    // it never goes negative.
    LaunchedEffect(Unit) {
        while (remain > 0) {
            delay(1000L)
            remain--
        }
    }

    // Fills the screen with a translucent black scrim and centres the card on it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xA6000000)),
        contentAlignment = Alignment.Center,
    ) {
        // The card is 92% of the width and at most 700dp tall. The clip comes before the
        // background so that the surface colour follows the rounded corners.
        Column(
            Modifier
                .fillMaxWidth(0.92f)
                .heightIn(max = 700.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(colors.surface),
        ) {
            // ── 渐变标题头 ──
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF4C6FFF), Color(0xFF8B5CF6)),
                        ),
                    )
                    .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 16.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    Text("欢迎使用 HyperOS 工具箱", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    // The subtitle interpolates READ_SECONDS, so the stated wait always matches
                    // the countdown length.
                    Text(
                        "v$versionName · 开始前请花 $READ_SECONDS 秒读完以下内容",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 12.sp,
                    )
                }
            }

            // ── 主体：可滚动的说明与免责声明 ──
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 14.dp),
            ) {
                // The enclosing column uses weight(1f, fill = false). It shrinks to its content
                // when short, but inside the 700dp cap it takes only the space left after the
                // header and footer. Overflow then scrolls, and the button stays on screen.
                InfoItem(Icons.Rounded.AdminPanelSettings, Color(0xFF4C6FFF), "需要 Root 权限", "模块功能都通过 root 读写系统节点，没有 Root 时只能查看。")
                InfoItem(Icons.Rounded.Bolt, Color(0xFFF59E0B), "会修改系统参数", "频率、核心分配、绑核、充电与亮度等，随时可恢复默认。")
                InfoItem(Icons.Rounded.Extension, Color(0xFF10B981), "模块各自独立", "装了的才出现在工具页；出问题先看 /data/local/tmp 的日志。")
                // `last = true` drops this row's bottom padding, so the gap above the divider
                // comes only from the following Spacer.
                InfoItem(Icons.Rounded.Insights, Color(0xFF8B5CF6), "采集数据只留在本机", "线程录制、悬浮窗采样不联网、不上传。", last = true)

                Spacer(Modifier.height(10.dp))
                // A 1dp divider drawn as a filled box at 8% of the content colour.
                Box(Modifier.fillMaxWidth().height(1.dp).background(colors.onSurfaceContainer.copy(alpha = 0.08f)))
                Spacer(Modifier.height(10.dp))
                Text("免责声明", color = colors.onSurfaceContainer, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Disclaimer("本工具会修改系统参数，可能导致卡顿、发热、异常耗电甚至无法开机，风险自担。")
                Disclaimer("各模块由对应作者维护，使用前请阅读其仓库说明。")
                Disclaimer("改参数前请自行备份，并确认知道如何回退（安全模式 / 卸载模块）。")

                Spacer(Modifier.height(2.dp))
                Text(
                    "继续使用即表示你已理解并接受以上内容。",
                    color = colors.onSurfaceVariantSummary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // ── 底部：主 CTA（强制阅读后才可点）+ 副说明 ──
            Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 16.dp)) {
                // Derived from state on every recomposition, so the button becomes enabled on the
                // same tick that `remain` reaches 0.
                val canAccept = remain == 0
                // While disabled, the button uses a faint container colour instead of the blue.
                // onClick is passed through unchanged.
                Button(
                    onClick = onAccept,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = canAccept,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF4C6FFF),
                        disabledContainerColor = colors.onSurfaceContainer.copy(alpha = 0.10f),
                    ),
                ) {
                    // The label and its colour both switch on `remain`. For example, at remain = 7
                    // it shows the 7s wait in the muted colour, and at 0 it shows the accept text
                    // in white.
                    Text(
                        text = if (remain > 0) "请阅读（${remain}s）" else "我已了解，开始使用",
                        color = if (remain > 0) colors.onSurfaceVariantSummary else Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "点击后不再显示本说明",
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurfaceVariantSummary,
                    fontSize = 10.5.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Each row is a 30dp rounded tile that uses the tint at 12% alpha behind a full-tint 17dp icon.
 * Next to the tile is a text column weighted to take the remaining width, so long descriptions
 * wrap rather than push the row wider.
 */
@Composable
private fun InfoItem(icon: ImageVector, tint: Color, title: String, desc: String, last: Boolean = false) {
    val colors = MiuixTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = if (last) 0.dp else 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is given no content description because the title text beside it carries
            // the meaning.
            Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = tint)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.onSurfaceContainer, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(desc, color = colors.onSurfaceVariantSummary, fontSize = 11.5.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * The bullet sits in a fixed 10dp column and the text takes the rest with weight, so wrapped lines
 * stay indented past the bullet.
 */
@Composable
private fun Disclaimer(text: String) {
    val colors = MiuixTheme.colorScheme
    Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
        Text("·", Modifier.width(10.dp), color = colors.onSurfaceVariantSummary, fontSize = 12.sp)
        Text(text, Modifier.weight(1f), color = colors.onSurfaceVariantSummary, fontSize = 11.5.sp, lineHeight = 17.sp)
    }
}

/**
 * Sets both the countdown's starting value and the wait stated in the header subtitle.
 */
private const val READ_SECONDS = 10
