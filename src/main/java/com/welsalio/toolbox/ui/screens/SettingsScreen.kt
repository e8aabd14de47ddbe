/*
 * Draws a scrollable settings column that holds none of its own setting state: each current value
 * comes in as a parameter and each change goes out through a callback, so the caller keeps the
 * value and recomposes the screen. The theme and vividness pickers share SettingDropdownRow, which
 * owns its own expanded flag and gives every menu item a dismiss lambda to close the menu after
 * the item reports its choice. The widget row calls pinWidget, which checks launcher support
 * before asking AppWidgetManager to pin SocWidgetProvider and shows a toast otherwise. GroupTitle
 * and Hint give section headings and footnotes one shared style and inset.
 */
package com.welsalio.toolbox.ui.screens

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.ui.theme.ContentVividness
import com.welsalio.toolbox.ui.theme.ThemeMode
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.tint
import com.welsalio.toolbox.widget.SocWidgetProvider
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 应用设置页：外观、桌面小组件、返回与退出、关于。
 * 亮主题下隐藏色彩强度选项。
 */
@Composable
fun SettingsScreen(
    exitOnDoubleBack: Boolean,
    onExitOnDoubleBackChange: (Boolean) -> Unit,
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    onThemeModeChange: (ThemeMode) -> Unit = {},
    vividness: ContentVividness = ContentVividness.NORMAL,
    onVividnessChange: (ContentVividness) -> Unit = {},
) {
    // The context is read here, during composition, because pinWidget runs later from a click
    // lambda, where LocalContext cannot be read.
    val colors = MiuixTheme.colorScheme
    val context = LocalContext.current
    // verticalScroll comes before padding, so the 16dp side padding belongs to the scrolled
    // content and not to the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .navigationBarsPadding(),
    ) {
        Spacer(Modifier.height(18.dp))
        Text("设置", color = colors.onBackground, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            "按你的使用习惯调整工具箱行为",
            color = colors.onBackgroundVariant,
            fontSize = 13.sp,
        )

        // ── 外观 ----------------------------------------------------------------
        Spacer(Modifier.height(18.dp))
        GroupTitle("外观")
        // The vertical inside margin is only 6dp because each row inside already carries about
        // 13dp of vertical padding. The about card at the end uses 14dp because its plain text has
        // no row padding of its own.
        Card(
            Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            // The trailing lambda fills the items slot. Its dismiss argument comes from
            // SettingDropdownRow and sets that row's expanded flag to false.
            SettingDropdownRow(
                label = "主题",
                valueText = themeMode.label,
                preview = themeMode.previewColor,
                valueDesc = themeMode.desc,
            ) { dismiss ->
                ThemeMode.entries.forEach { mode ->
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The swatch has a divider-coloured border, so a preview colour
                                // close to the menu background still shows an edge.
                                Box(
                                    Modifier
                                        .size(18.dp)
                                        .clip(RoundedCornerShape(5.dp))
                                        .background(mode.previewColor)
                                        .border(0.8.dp, colors.dividerLine, RoundedCornerShape(5.dp)),
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(mode.label, fontSize = 14.sp)
                            }
                        },
                        onClick = { onThemeModeChange(mode); dismiss() },
                        trailingIcon = {
                            if (themeMode == mode) {
                                // The check mark is tied to the themeMode parameter and not to the
                                // click. It moves only after the caller handles onThemeModeChange
                                // and passes the new mode back.
                                Text("✓", color = colors.primary, fontSize = 13.sp)
                            }
                        },
                    )
                }
            }

            // 暗主题时才显示色彩强度
            if (themeMode.isDark()) {
                // The divider is drawn only together with the second row. In a light theme the
                // card holds just the theme row and has no dangling separator.
                HorizontalDivider(
                    Modifier.padding(vertical = 2.dp),
                    thickness = 0.6.dp,
                    color = colors.dividerLine,
                )
                // The preview colour is worked out from primary.tint(vividness.scale) on every
                // recomposition. Each menu swatch uses the same expression, so the row preview
                // always matches the swatch of the selected entry.
                SettingDropdownRow(
                    label = "色彩强度",
                    valueText = vividness.label,
                    preview = primary.tint(vividness.scale),
                    valueDesc = vividness.desc,
                ) { dismiss ->
                    ContentVividness.entries.forEach { v ->
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Vividness swatches are borderless circles, unlike the
                                    // bordered rounded squares for themes, so the two menus look
                                    // different.
                                    Box(
                                        Modifier
                                            .size(18.dp)
                                            .clip(CircleShape)
                                            .background(primary.tint(v.scale)),
                                    )
                                    Spacer(Modifier.width(10.dp))
                                    Text(v.label, fontSize = 14.sp)
                                }
                            },
                            onClick = { onVividnessChange(v); dismiss() },
                            trailingIcon = {
                                if (vividness == v) {
                                    Text("✓", color = colors.primary, fontSize = 13.sp)
                                }
                            },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The footnote changes with isDark. The light-theme text does not mention vividness,
        // because that row is hidden there.
        Hint(
            if (themeMode.isDark()) {
                "「纯黑」背景 RGB 全 0，OLED 屏幕像素完全熄灭；色彩强度同时调节文字亮度与彩色饱和度，纯黑下白字对比度偏高，觉得刺眼就调柔和。"
            } else {
                "「暗色 · 纯黑」背景为 RGB 全 0，OLED 屏幕该像素完全熄灭，比墨灰更省电。"
            },
        )

        // ── 桌面小组件 ----------------------------------------------------------
        Spacer(Modifier.height(24.dp))
        GroupTitle("桌面小组件")
        Card(
            Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            // clickable comes before padding, so the 13dp vertical padding is part of the touch
            // and ripple area.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { pinWidget(context) }
                    .padding(vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "添加 SOC 小组件",
                    Modifier.weight(1f),
                    color = colors.onSurfaceContainer,
                    fontSize = 15.sp,
                )
                Text("›", color = colors.onSurfaceVariantActions, fontSize = 17.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Hint("显示 CPU、内存、温度与当前性能档位。点小组件可原地刷新 30 秒，不常驻后台。")

        // ── 返回与退出 ----------------------------------------------------------
        Spacer(Modifier.height(24.dp))
        GroupTitle("返回与退出")
        Card(
            Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            // A tap on the row sends the negated current value. The Switch sends its own new value
            // through the same callback, so both paths report the same next state.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onExitOnDoubleBackChange(!exitOnDoubleBack) }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title and summary take the remaining width and wrap, while
                // the Switch keeps its natural size at the end.
                Column(Modifier.weight(1f)) {
                    Text(
                        "两次返回退出应用",
                        color = colors.onSurfaceContainer,
                        fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "在顶层页面连续按两次返回键，退出应用并结束自身进程",
                        color = colors.onSurfaceVariantSummary,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
                Spacer(Modifier.height(0.dp))
                Switch(
                    checked = exitOnDoubleBack,
                    onCheckedChange = onExitOnDoubleBackChange,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The screen itself sets no default. exitOnDoubleBack has no default parameter, so the off
        // state this text describes must come from the caller.
        Hint("默认关闭。关闭时，第二次返回只退出当前页面容器，不主动结束应用进程。")

        // ── 关于 ----------------------------------------------------------------
        Spacer(Modifier.height(24.dp))
        GroupTitle("关于本项目")
        Card(
            Modifier.fillMaxWidth(),
            cornerRadius = 18.dp,
            insideMargin = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            colors = CardDefaults.defaultColors(),
        ) {
            Text(
                "界面基于 Miuix（HyperOS 风格 Compose 组件库），数据来自 /proc、/sys 与各 Magisk 模块。",
                color = colors.onSurfaceVariantSummary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
        // The tall trailing spacer adds scroll room, so the last card can scroll well above the
        // bottom edge.
        Spacer(Modifier.height(110.dp))
    }
}

// ---- 分组标题 / 提示 / 下拉行 -----------------------------------------------------
@Composable
private fun GroupTitle(text: String) {
    // The 4dp start inset matches Hint's horizontal padding, so headings and footnotes line up
    // while the cards span the full width.
    val colors = MiuixTheme.colorScheme
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, bottom = 7.dp),
        color = colors.onBackgroundVariant,
        fontSize = 12.sp,
    )
}

/**
 * Hint shows secondary-coloured footnote text under a card, with the same 4dp inset as GroupTitle
 * and the same size and line height as the card summaries.
 */
@Composable
private fun Hint(text: String) {
    val colors = MiuixTheme.colorScheme
    Text(
        text,
        modifier = Modifier.padding(horizontal = 4.dp),
        color = colors.onSurfaceVariantSummary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

/**
 * 分区下拉选择行：展示当前值（含色块）+ 右侧 ›，下方叠一个 Material3 DropdownMenu，
 * 菜单首项为说明文字，items 内通过 dismiss 回调关闭菜单。
 */
@Composable
private fun SettingDropdownRow(
    label: String,
    valueText: String,
    preview: Color,
    valueDesc: String,
    items: @Composable (dismiss: () -> Unit) -> Unit,
) {
    val colors = MiuixTheme.colorScheme
    // expanded is remembered for each row instance. When the vividness row leaves composition
    // after a switch to a light theme, its state is dropped, and it starts closed when the row
    // comes back.
    var expanded by remember { mutableStateOf(false) }
    // The row and the menu are wrapped in one Box, so the DropdownMenu anchors to this row's
    // position and does not open elsewhere on the screen.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { expanded = true }
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label's weight pushes the swatch, value text and chevron to the end of the row.
            Text(label, Modifier.weight(1f), color = colors.onSurfaceContainer, fontSize = 15.sp)
            Box(
                Modifier
                    .size(16.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(preview)
                    .border(0.8.dp, colors.dividerLine, RoundedCornerShape(5.dp)),
            )
            Spacer(Modifier.width(8.dp))
            Text(valueText, color = colors.onSurfaceVariantSummary, fontSize = 14.sp)
            Spacer(Modifier.width(4.dp))
            Text("›", color = colors.onSurfaceVariantActions, fontSize = 17.sp)
        }
        // onDismissRequest handles taps outside the menu and the back key. The description item's
        // empty onClick means tapping it neither chooses anything nor closes the menu.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // 首项为说明文字
            DropdownMenuItem(
                text = {
                    Text(
                        valueDesc,
                        color = colors.onSurfaceVariantSummary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                },
                onClick = {},
            )
            HorizontalDivider(thickness = 0.6.dp, color = colors.dividerLine)
            // The lambda passed to items writes the delegated expanded state. Calling it from any
            // item's onClick after that item's callback closes this row's menu.
            items { expanded = false }
        }
    }
}

/**
 * 请求桌面固定 SOC 小组件；桌面不支持或请求失败时提示用户长按桌面手动添加。
 */
private fun pinWidget(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    // When the launcher reports that it cannot pin widgets, the user gets a long toast and no
    // request is made.
    if (!manager.isRequestPinAppWidgetSupported) {
        Toast.makeText(
            context,
            "当前桌面不支持一键添加，请长按桌面手动添加",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    // The ComponentName points at SocWidgetProvider inside this app's own package, using the given
    // context.
    val provider = ComponentName(context, SocWidgetProvider::class.java)
    // The extras and the success callback are both null, so this code never learns whether the
    // user accepted the pin dialog. runCatching only catches an exception thrown by the request
    // call itself.
    runCatching { manager.requestPinAppWidget(provider, null, null) }
        .onFailure {
            // Any thrown failure ends in the same manual-add advice as the unsupported case, with
            // different wording.
            Toast.makeText(context, "添加失败，请长按桌面手动添加", Toast.LENGTH_LONG).show()
        }
}
