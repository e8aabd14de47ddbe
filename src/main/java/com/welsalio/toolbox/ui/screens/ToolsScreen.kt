/*
 * Builds the Tools tab from the module registry. visibleToolGroups filters ModuleRegistry.ENTRIES
 * against the installed module list, buckets them by group and orders the buckets, but only once
 * root is ready. ToolsScreen renders the result as titled cards of rows, or a single status card
 * when there is nothing to list. Each row is a ToolEntry whose click sends the entry id back
 * through onOpenModule, and EmptyCard draws the two status cards.
 */
package com.welsalio.toolbox.ui.screens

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.data.ModuleRegistry

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.HorizontalDivider
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 按分组收集当前可见的工具；未获得 Root 时返回空列表。
 * 分组按 ModuleRegistry.GROUP_ORDER 排序，未列出的分组排在最后。
 */
fun visibleToolGroups(installedModules: List<String>, rootReady: Boolean): List<ToolGroup> {
    // Returning early means ModuleRegistry is not consulted at all without root, so ToolsScreen
    // sees an empty list in that case too.
    if (!rootReady) return emptyList()
    // sortedBy is stable, so unlisted groups keep the order of their first entry in ENTRIES. For
    // example, with GROUP_ORDER = [A, B] and groups found as C, B, A, the indexes are MAX, 1, 0
    // and the result is A, B, C.
    return ModuleRegistry.ENTRIES
        .filter { ModuleRegistry.isVisible(it, installedModules) }
        .groupBy { it.group }
        .mapNotNull { (title, items) -> items.takeIf { it.isNotEmpty() }?.let { ToolGroup(title, it) } }
        .sortedBy { group ->
            ModuleRegistry.GROUP_ORDER.indexOf(group.title).let { if (it < 0) Int.MAX_VALUE else it }
        }
}

/**
 * 工具 Tab：按功能分组展示已安装模块提供的系统工具，点击条目打开对应工具。
 * - 未获得 Root：显示提示卡片
 * - 有 Root 但无可见工具：显示空状态卡片
 */
@Composable
fun ToolsScreen(
    installedModules: List<String>,
    rootReady: Boolean,
    onOpenModule: (String) -> Unit
) {
    val colors = MiuixTheme.colorScheme
    // This is recomputed on every recomposition, not remembered, so a change to installedModules
    // or rootReady shows up on the next frame without extra state.
    val groups = visibleToolGroups(installedModules, rootReady)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(18.dp))
        Text(
            "工具",
            fontSize = 30.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.onBackground
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "按功能管理已安装的系统工具",
            fontSize = 13.sp,
            color = colors.onBackgroundVariant
        )

        Spacer(Modifier.height(18.dp))

        // The rootReady check must come before groups.isEmpty(): without root the list is also
        // empty, and reversing the order would show the empty-state card instead of the lock card.
        if (!rootReady) {
            EmptyCard(
                "未授予 Root 权限",
                "授权后可查看已安装模块与系统工具",
                icon = true
            )
        } else if (groups.isEmpty()) {
            EmptyCard(
                "暂无可用工具",
                "安装对应模块后会自动出现在这里",
                icon = false
            )
        }

        // When groups is empty this loop draws nothing, so only the status card above and the
        // bottom spacer remain.
        groups.forEach { group ->
            Text(
                text = group.title,
                modifier = Modifier.padding(start = 4.dp, bottom = 7.dp),
                fontSize = 12.sp,
                color = colors.onBackgroundVariant
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                cornerRadius = 18.dp,
                insideMargin = PaddingValues(horizontal = 0.dp, vertical = 2.dp),
                colors = CardDefaults.defaultColors()
            ) {
                // Each row reports only entry.id to the caller; opening the tool is left to
                // onOpenModule.
                group.items.forEachIndexed { index, entry ->
                    ToolEntry(
                        item = entry,
                        onClick = { onOpenModule(entry.id) }
                    )
                    // Dividers go between rows only, never after the last one. The 62dp start
                    // inset equals ToolEntry's 14dp padding plus the 36dp icon box plus the 12dp
                    // spacer, so the line begins under the text column.
                    if (index < group.items.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 62.dp),
                            thickness = 0.6.dp,
                            color = colors.onSurfaceContainer.copy(alpha = 0.06f)
                        )
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
        }

        // 列表底部留白
        Spacer(Modifier.height(96.dp))
    }
}

/**
 * Draws one full-width status card with a title over a smaller description. ToolsScreen uses it
 * for the no-root and no-tools states.
 */
@Composable
private fun EmptyCard(title: String, desc: String, icon: Boolean) {
    val colors = MiuixTheme.colorScheme
    Card(
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 18.dp,
        insideMargin = PaddingValues(16.dp),
        colors = CardDefaults.defaultColors()
    ) {
        androidx.compose.foundation.layout.Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Only the no-root card passes icon = true and gets the lock icon. The empty-state
            // card passes false, so its text starts at the card's edge padding.
            if (icon) {
                Icon(
                    imageVector = Icons.Rounded.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.onSurfaceVariantSummary
                )
                Spacer(Modifier.width(12.dp))
            }
            Column {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = colors.onSurfaceContainer)
                Spacer(Modifier.height(3.dp))
                Text(desc, fontSize = 12.sp, color = colors.onSurfaceVariantSummary)
            }
        }
    }
}

/**
 * Draws one tappable tool row: a tinted icon tile, then the name and description, then a chevron
 * at the right edge.
 */
@Composable
private fun ToolEntry(
    item: ModuleRegistry.Entry,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MiuixTheme.colorScheme
    // clickable comes before padding, so the whole row, including its padding, is the touch
    // target. heightIn keeps every row at least 62dp tall even when the text is shorter.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(colors.tertiaryContainer, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = item.icon,
                contentDescription = item.name,
                modifier = Modifier.size(19.dp),
                tint = colors.primary
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the icon tile and chevron. Long
        // names and descriptions are then cut to one line with an ellipsis instead of pushing the
        // chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.name,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                color = colors.onSurfaceContainer,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.height(2.dp))
            Text(
                item.description,
                fontSize = 12.sp,
                color = colors.onSurfaceVariantSummary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The chevron's content description repeats the tool name, so each row's open action is
        // announced with the tool it opens.
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = "打开 ${item.name}",
            modifier = Modifier.size(18.dp),
            tint = colors.onSurfaceVariantActions
        )
    }
}
