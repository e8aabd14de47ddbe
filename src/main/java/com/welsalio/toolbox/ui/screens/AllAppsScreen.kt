/*
 * Shows a live list of apps and processes, polled every 1.5 seconds, with each row's usage
 * percent, process count and resident memory. A polling effect keeps the latest non-empty sample
 * in state. A remembered derivation turns those rows into AppUsage values and can re-sort them by
 * a display name that is resolved through PackageManager and cached per key. Each entry renders as
 * an AppRow keyed by its key. Tapping a row hands the usage, the resolved name and the loaded icon
 * (or null) to onSelect.
 */
package com.welsalio.toolbox.ui.screens

import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.welsalio.toolbox.data.AllAppsSampler
import com.welsalio.toolbox.data.AppUsage
import java.util.Locale
import kotlinx.coroutines.delay
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.CardDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 全部应用页：每行显示占用率 %、进程数和内存；默认保持采样返回的顺序，
 * 可切换为按应用名称排序。点击某行回调 [onSelect]。
 */
@Composable
fun AllAppsScreen(
    onBack: () -> Unit,
    onSelect: (AppUsage, String, ImageBitmap?) -> Unit = { _, _, _ -> },
) {
    // Intercepts system back while this screen is composed and routes it to onBack instead of the
    // default handling.
    BackHandler(onBack = onBack)
    val colors = MiuixTheme.colorScheme
    val context = LocalContext.current
    // Remembered per context so the name lookups and each row's icon loading share one
    // PackageManager instance.
    val pm = remember(context) { context.packageManager }

    // Holds the last non-empty sample; it stays empty until the first successful non-empty result,
    // and that emptiness drives the placeholder message below.
    val sampled = remember { mutableStateOf<List<AllAppsSampler.Row>>(emptyList()) }
    // Only ever set while sampled is still empty, and cleared by the first non-empty sample, so an
    // error never shows next to existing rows.
    val sampleError = remember { mutableStateOf<String?>(null) }

    // 每 1.5 秒采样一次。runCatching 保证任何异常都落到 sampleError，不让本协程终止。
    // 有过有效数据后保留最后一份——之后暂时失败或返回空列表时不清空。
    LaunchedEffect(Unit) {
        while (true) {
            // An empty result after data has arrived matches neither branch, so the old rows and
            // the null error are both kept unchanged.
            runCatching { AllAppsSampler.sample() }
                .onSuccess {
                    when {
                        it.isNotEmpty() -> { sampled.value = it; sampleError.value = null }
                        sampled.value.isEmpty() -> sampleError.value = "未获取到进程信息"
                    }
                }
                .onFailure { e -> if (sampled.value.isEmpty()) sampleError.value = e.message ?: "采样失败" }
            // The delay follows each attempt, so the real period is 1.5 s plus however long
            // sample() takes; the loop ends when LaunchedEffect is cancelled on leaving
            // composition.
            delay(1500L)
        }
    }

    // 默认保持采样返回的顺序（对应“CPU 利用率”），用户可切到按名字。
    val sortByName = remember { mutableStateOf(false) }
    // A plain HashMap, not state, so filling it causes no recomposition; entries live as long as
    // the screen and are never evicted.
    val nameCache = remember { HashMap<String, String>() }

    // 应用显示 PackageManager 给出的名称（查不到时用采样得到的 label），结果按 key 缓存。
    fun displayName(key: String, isApp: Boolean, label: String): String {
        // Non-app rows skip the lookup and are not cached; for apps, a failed lookup caches the
        // sampled label, so that key keeps this label even if the lookup would later succeed.
        if (!isApp) return label
        return nameCache.getOrPut(key) {
            runCatching { pm.getApplicationLabel(pm.getApplicationInfo(key, 0)).toString() }.getOrDefault(label)
        }
    }

    // 由采样行转成 AppUsage；按名称排序时借助 nameCache，避免比较器里反复查询应用名。
    val apps =
        remember(sampled.value, sortByName.value) {
            // Rebuilt only when the sample list or the sort flag changes; the sixth AppUsage
            // argument is always passed as 0f here.
            val rows =
                sampled.value.map { row ->
                    AppUsage(
                        row.key,
                        row.label,
                        row.isApp,
                        row.processCount,
                        row.percent,
                        0f,
                        row.pids,
                        row.rssKb,
                    )
                }
            if (sortByName.value) {
                // sortedWith is stable, so rows whose names compare equal ignoring case keep their
                // sample order, e.g. "beta" then "Beta" stay in that order.
                rows.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { displayName(it.key, it.isApp, it.label) })
            } else {
                // Default mode returns the mapped rows exactly in the order the sampler produced
                // them.
                rows
            }
        }

    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "全部应用",
                modifier = Modifier.weight(1f),
                color = colors.onBackground,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Counts the derived list, so it reads 0 until the first non-empty sample arrives.
            Text(
                text = "${apps.size} 个",
                color = colors.onBackgroundVariant,
                fontSize = 12.sp,
            )
        }

        // 排序切换：按 CPU 占用率（默认）/ 按应用名称
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 2.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "排序",
                color = colors.onBackgroundVariant,
                fontSize = 11.sp,
            )
            Spacer(Modifier.width(8.dp))
            // Selecting a chip only flips sortByName, which is a remember key of apps and so
            // triggers the re-derivation.
            SortChip(
                label = "CPU 利用率",
                selected = !sortByName.value,
                onClick = { sortByName.value = false },
            )
            Spacer(Modifier.width(6.dp))
            SortChip(
                label = "应用名称",
                selected = sortByName.value,
                onClick = { sortByName.value = true },
            )
        }

        // With no error this shows the baseline text; a sampler exception whose message is null
        // shows the prefix followed by the fallback text.
        if (apps.isEmpty()) {
            Text(
                text = sampleError.value?.let { "采样失败：$it" } ?: "正在建立采样基线…",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.error,
                fontSize = 12.sp,
            )
        }

        // 数据更新节奏说明
        Text(
            text = "占用每秒更新 · 内存 5 秒更新 · 100% = 1 核",
            modifier = Modifier.padding(start = 16.dp, bottom = 10.dp),
            color = colors.onBackgroundVariant,
            fontSize = 11.sp,
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding =
                PaddingValues(
                    start = 12.dp,
                    end = 12.dp,
                    top = 0.dp,
                    bottom = 24.dp,
                ),
        ) {
            // LazyColumn needs each key to be unique within one list, so the sampler's keys must
            // not repeat; stable keys also let rows keep their remembered icons across re-sorts.
            items(
                items = apps,
                key = { it.key },
            ) { app ->
                AppRow(
                    usage = app,
                    displayName = displayName(app.key, app.isApp, app.label),
                    pm = pm,
                    onSelect = { icon -> onSelect(app, displayName(app.key, app.isApp, app.label), icon) },
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// 行 —— 图标 + 名称 + 进程数/内存 + 占用率%
// ---------------------------------------------------------------------------------------------

@Composable
private fun AppRow(
    usage: AppUsage,
    displayName: String,
    pm: PackageManager,
    onSelect: (ImageBitmap?) -> Unit,
) {
    val colors = MiuixTheme.colorScheme
    val iconBitmap =
        remember(usage.key, usage.isApp) {
            // Non-app rows get no icon and fall back to the first-letter badge.
            if (!usage.isApp) return@remember null
            // remember 让图标加载每个 key 只跑一次，而不是每次重组都跑。
            runCatching {
                // Draws the drawable into a 64×64 pixel bitmap once per key and isApp pair; any
                // failure yields null instead of throwing.
                pm.getApplicationIcon(usage.key)
                    .toBitmap(64, 64)
                    .asImageBitmap()
            }.getOrNull()
        }

    // The click passes whatever iconBitmap holds, possibly null, so the caller can reuse it
    // without loading it again.
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .clickable { onSelect(iconBitmap) },
        cornerRadius = 14.dp,
        insideMargin = PaddingValues(horizontal = 12.dp, vertical = 9.dp),
        colors = CardDefaults.defaultColors(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier =
                    Modifier
                        .size(28.dp)
                        .background(
                            color = colors.secondaryContainer,
                            shape = RoundedCornerShape(8.dp),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // Without an icon, the badge shows the first character of the display name in
                // upper case; an empty name gives an empty badge.
                iconBitmap?.let {
                    Image(bitmap = it, contentDescription = null, modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)))
                }
                    ?: Text(text = displayName.take(1).uppercase(), color = colors.onSurfaceVariantSummary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = displayName, color = colors.onSurfaceContainer, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 名称下方小字：进程数 + 当前内存
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The process count is shown only when it is above one, so single-process rows
                    // show memory alone.
                    if (usage.processCount > 1) {
                        Text(text = "${usage.processCount} 进程", color = colors.onSurfaceVariantSummary, fontSize = 10.sp)
                    }
                    Text(text = memText(usage.rssKb), color = colors.onSurfaceVariantSummary, fontSize = 10.sp)
                }
            }
            // 右侧：占用率 %
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // A negative percent means no value yet, shown as a dash with the % suffix
                    // left blank; Locale.US keeps a dot as the decimal separator, e.g. 12.345
                    // becomes "12.3".
                    Text(
                        text =
                            if (usage.percent < 0f) "—" else String.format(java.util.Locale.US, "%.1f", usage.percent),
                        color = usageTone(usage.percent),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(text = if (usage.percent < 0f) "" else "%", color = colors.onSurfaceVariantSummary, fontSize = 9.sp, modifier = Modifier.padding(start = 1.dp, bottom = 1.dp))
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------

private fun usageTone(p: Float): Color =
    when {
        // Thresholds are checked from the top, so 95 takes the first tier, 75 the second, 40 the
        // third, and anything below 40, negatives included, takes the last.
        p >= 90f -> Color(0xFFE04A4A)
        p >= 70f -> Color(0xFFE88A2A)
        p >= 40f -> Color(0xFF3482FF)
        else -> Color(0xFF1A1A1A)
    }

/**
 * Converts kilobytes using 1024-based steps: 500 gives "500 KB", 1536 gives "2 MB" because %.0f
 * rounds 1.5 up, 2097152 gives "2.00 GB", and zero or negative gives a dash.
 */
private fun memText(rssKb: Long): String =
    when {
        rssKb <= 0L -> "—"
        rssKb >= 1024L * 1024L -> String.format(java.util.Locale.US, "%.2f GB", rssKb / 1_048_576.0)
        rssKb >= 1024L -> String.format(java.util.Locale.US, "%.0f MB", rssKb / 1024.0)
        else -> "$rssKb KB"
    }

/**
 * A pill-shaped toggle: RoundedCornerShape(50) is 50 percent corners, and clipping before
 * clickable keeps the ripple inside the pill.
 */
@Composable
private fun SortChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MiuixTheme.colorScheme
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(50))
                .clickable(onClick = onClick)
                .background(
                    if (selected) colors.primary.copy(alpha = 0.14f) else colors.secondaryContainer,
                )
                .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Text colour and weight follow selected as well as the background, so the chosen chip
        // stands out in both fill and label.
        Text(
            text = label,
            color = if (selected) colors.primary else colors.onSurfaceVariantSummary,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}
