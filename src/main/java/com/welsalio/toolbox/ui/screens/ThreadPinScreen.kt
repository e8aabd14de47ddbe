/*
 * Builds the thread-pinning screen, which edits a shared list of rules that pin an app's threads,
 * or all of its threads, to chosen CPU cores, and shows which pins are currently in effect.
 * ThreadPinScreen keeps all form and list state in remembered Compose state. A polling effect
 * reloads the rules and the in-effect list from ThreadPinStore off the main thread every 2.5
 * seconds. Saves and deletes run in the screen's coroutine scope and update the same state.
 * AppGroupRow, RuleRow and Chip draw the parts of the page, and resolveApp and coreChips supply
 * app names, icons and core labels.
 */
package com.welsalio.toolbox.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.welsalio.toolbox.data.source.RunningThread
import com.welsalio.toolbox.data.source.ThreadPinRule
import com.welsalio.toolbox.data.source.ThreadPinStore
import com.welsalio.toolbox.ui.components.AppPickerDialog
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.components.PageHeader
import com.welsalio.toolbox.ui.theme.BadgeBlueBg
import com.welsalio.toolbox.ui.theme.BadgeBlueFg
import com.welsalio.toolbox.ui.theme.BadgeGreenBg
import com.welsalio.toolbox.ui.theme.BadgeOrangeFg
import com.welsalio.toolbox.ui.theme.Danger
import com.welsalio.toolbox.ui.theme.TextPrimary
import com.welsalio.toolbox.ui.theme.TextSub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Text

/**
 * 线程锁定页：读写 SOC 调度模块的 thread_pin.conf，
 * 列出已有规则（按应用分组、可折叠）、当前生效状态，并提供新增规则的表单。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ThreadPinScreen(onBack: () -> Unit) {
    // While this screen is composed, the system back gesture goes to onBack instead of the default
    // handler.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()

    // The rules on screen, replaced on every poll, so a local change stays only until the next
    // reload.
    var rules by remember { mutableStateOf<List<ThreadPinRule>>(emptyList()) }
    // SOC 模块是否可用（未安装时整页只给出原因）
    var available by remember { mutableStateOf(true) }
    // True only while a save or delete is running; it disables the buttons and changes the save
    // label.
    var saving by remember { mutableStateOf(false) }
    // 已展开的包名；默认全部折叠
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // The last result message, or null for none; it is cleared after a successful thread read.
    var status by remember { mutableStateOf<String?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    var pkgText by remember { mutableStateOf("") }
    var pkgLabel by remember { mutableStateOf("") }
    var threadText by remember { mutableStateOf("") }
    // Indices of the chosen cores; they are sorted when the rule is built, so the order of taps
    // does not matter.
    var selectedCores by remember { mutableStateOf(setOf<Int>()) }
    var exclusive by remember { mutableStateOf(false) }
    var running by remember { mutableStateOf<List<RunningThread>>(emptyList()) }
    // 生效状态：(包/线程, 允许核心)
    var applied by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Core labels come from sysfs, so they are read once and kept for as long as the screen stays
    // composed.
    val cores = remember { coreChips() }

    // Checks that the module is present first; when it is missing, the function returns early and
    // leaves rules and applied as they were. The in-effect list is derived from the exact list
    // just read, so the two never come from different reads.
    suspend fun loadRules() {
        available = withContext(Dispatchers.IO) { ThreadPinStore.isAvailable() }
        if (!available) return
        val list = withContext(Dispatchers.IO) { ThreadPinStore.read() }
        rules = list
        applied = withContext(Dispatchers.IO) { ThreadPinStore.appliedThreads(list) }
    }

    // 每 2.5s 轮询一次规则与生效状态
    LaunchedEffect(Unit) {
        // Keyed on Unit, the loop starts once when the screen appears. It is cancelled at its
        // delay when the screen leaves composition, so polling stops with the page.
        while (true) {
            loadRules()
            delay(2500)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        PageHeader(
            "线程锁定",
            listOf(
                "把指定应用的指定线程固定到选定核心；线程名留空表示该应用全部线程。",
                "规则由 SOC 模块守护进程持续纠正，删除规则或应用退出后自动恢复。",
                "锁定方式分「仅绑定」和「独占该核」：后者会把该核从系统其他 cpuset 摘掉，只留给这个线程，" +
                    "代价是那个核空闲时也不能被别的线程使用。",
                "这里是全局名单，与「SOC 调度 → 游戏配置」页的线程锁定读写同一份 thread_pin.conf。"
            )
        )

        // When the module is missing, the page shows only the reason card, with no rule list and
        // no form.
        if (!available) {
            ToolCard(title = "未安装 SOC 调度模块") {
                Text(
                    "请先安装/启用 SOC 调度模块，再回来配置线程锁定",
                    color = TextSub,
                    fontSize = 12.sp
                )
            }
        } else {
            // Counts distinct packages against total rules. For example, three rules across two
            // apps read "2 个应用 · 3 条".
            val summary = "${rules.map { it.pkg }.distinct().size} 个应用 · ${rules.size} 条"
            ToolCard(title = "已有规则", subtitle = summary) {
                // The loading text appears only when an operation is running and no rules are
                // loaded yet. Otherwise an empty list shows the empty message.
                if (saving && rules.isEmpty()) {
                    Text("读取中…", color = TextSub, fontSize = 12.sp)
                } else if (rules.isEmpty()) {
                    Text("暂无规则", color = TextSub, fontSize = 12.sp)
                } else {
                    // groupBy keeps packages in the order they first appear in the rule list. The
                    // grouping is recomputed only when the rules list changes.
                    val groups = remember(rules) { rules.groupBy { it.pkg } }
                    // The index is used only to put a gap between groups and not above the first
                    // one.
                    groups.entries.forEachIndexed { gi, (gpkg, grules) ->
                        if (gi > 0) Spacer(Modifier.height(4.dp))
                        AppGroupRow(
                            pkg = gpkg,
                            rules = grules,
                            expanded = expanded.contains(gpkg),
                            onToggle = {
                                expanded = if (expanded.contains(gpkg)) expanded - gpkg else expanded + gpkg
                            }
                        )
                        // A package's rules render only while its name is in the expanded set. The
                        // set starts empty, so every group starts collapsed.
                        if (expanded.contains(gpkg)) {
                            grules.forEach { rule ->
                                Spacer(Modifier.height(2.dp))
                                RuleRow(
                                    rule = rule,
                                    onDelete = {
                                        scope.launch {
                                            saving = true
                                            // The removal runs off the main thread. On success the
                                            // rule is dropped from the local list at once, before
                                            // the next poll reloads it from the store.
                                            val ok = withContext(Dispatchers.IO) { ThreadPinStore.remove(rule) }
                                            if (ok) rules = rules - rule
                                            status = if (ok) "已删除规则" else "删除失败"
                                            saving = false
                                        }
                                    }
                                )
                            }
                        }
                    }
                }

                // Each entry is a key and its allowed-core string from appliedThreads, printed in
                // monospace so the core lists line up.
                if (applied.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("当前生效", color = TextSub, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                    applied.forEach { (key, cpu) ->
                        Text(
                            "· $key → 允许核心 $cpu",
                            color = TextSub,
                            fontSize = 11.5.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
            }

            ToolCard(title = "新增规则") {
                // 已选应用：左侧应用名 + 包名，右侧打开应用列表
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Before an app is picked it shows a placeholder. After that it shows the
                        // label, or the package name when the label is blank.
                        Text(
                            if (pkgText.isEmpty()) "未选择应用" else pkgLabel.ifBlank { pkgText },
                            color = TextPrimary,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (pkgText.isNotEmpty()) {
                            Text(pkgText, color = TextSub, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Button(onClick = { showPicker = true }) { Text("选择应用") }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = threadText,
                    onValueChange = { threadText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("线程名（留空 = 全部线程）") },
                    singleLine = true
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Uses the current package text as is. An empty result is reported
                                // as the app not running, and any older chips are replaced.
                                val list = withContext(Dispatchers.IO) { ThreadPinStore.runningThreads(pkgText) }
                                running = list
                                status = if (list.isEmpty()) "读取线程失败：应用可能未运行" else null
                            }
                        },
                        enabled = pkgText.isNotEmpty() && !saving
                    ) { Text("读取运行线程") }
                }
                // 点选运行中的线程，把线程名填入输入框
                if (running.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Threads that share a name appear once with a count, for example
                        // "RenderThread ×3". Tapping a chip copies only the name into the field,
                        // and that chip shows as selected while the field text matches it exactly.
                        running.forEach { t ->
                            Chip(
                                text = if (t.count > 1) "${t.name} ×${t.count}" else t.name,
                                selected = threadText == t.name,
                                onClick = { threadText = t.name }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                Text("锁定方式", color = TextSub, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip(text = "仅绑定", selected = !exclusive, onClick = { exclusive = false })
                    Chip(text = "独占该核", selected = exclusive, onClick = { exclusive = true })
                }
                Spacer(Modifier.height(4.dp))
                // The help text follows the chosen lock mode, so the two mode chips behave as a
                // single choice.
                Text(
                    if (exclusive) "独占：把这些核从系统其他 cpuset 摘掉，只给这个线程用。好处是零抢占、缓存最热；代价是该核在它空闲时也不能被别的线程使用，且系统会周期性重置、需要守护反复纠正。"
                    else "仅绑定：限制线程只能跑在这些核上，其他线程仍可用这些核。开销最小，但无法避免被抢占。",
                    color = TextSub,
                    fontSize = 11.sp
                )

                Spacer(Modifier.height(12.dp))
                Text("锁定核心", color = TextSub, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each chip toggles its core index in or out of the selected set. The label
                    // comes from coreChips.
                    cores.forEach { c ->
                        Chip(
                            text = "CPU${c.index} ${c.label}",
                            selected = selectedCores.contains(c.index),
                            onClick = {
                                selectedCores = if (selectedCores.contains(c.index)) selectedCores - c.index
                                else selectedCores + c.index
                            }
                        )
                    }
                }

                // Saving needs a non-blank package and at least one core. The thread name may be
                // empty, which means all threads.
                Spacer(Modifier.height(14.dp))
                Button(
                    onClick = {
                        val rule = ThreadPinRule(
                            pkgText.trim(),
                            threadText.trim(),
                            selectedCores.sorted(),
                            exclusive
                        )
                        scope.launch {
                            saving = true
                            // After the upsert, the rules and the in-effect list are reread at
                            // once rather than left for the next poll. The status reflects only
                            // whether the upsert succeeded.
                            val ok = withContext(Dispatchers.IO) { ThreadPinStore.upsert(rule) }
                            val list = withContext(Dispatchers.IO) { ThreadPinStore.read() }
                            rules = list
                            applied = withContext(Dispatchers.IO) { ThreadPinStore.appliedThreads(list) }
                            status = if (ok) "已保存规则" else "保存失败"
                            saving = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !saving && pkgText.isNotBlank() && selectedCores.isNotEmpty()
                ) { Text(if (saving) "保存中…" else "保存规则") }
            }
            // Any message that contains the failure word is drawn in the danger color, and all
            // others in the secondary color.
            status?.let { Text(it, color = if (it.contains("失败")) Danger else TextSub, fontSize = 12.sp) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Picking an app closes the dialog, sets the package and label, and clears the running-thread
    // chips, because those belonged to the app chosen before.
    if (showPicker) {
        AppPickerDialog(
            onDismiss = { showPicker = false },
            onPick = { p, l ->
                showPicker = false
                pkgText = p
                pkgLabel = l
                running = emptyList()
            }
        )
    }
}

/** 按包分组的可折叠行：图标、应用名（未安装时显示包名）、规则数量与展开箭头。 */
@Composable
private fun AppGroupRow(pkg: String, rules: List<ThreadPinRule>, expanded: Boolean, onToggle: () -> Unit) {
    // resolveApp is remembered per package, so the PackageManager lookup does not repeat on every
    // recomposition from polling.
    val ctx = LocalContext.current
    val appInfo = remember(pkg) { resolveApp(ctx, pkg) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onToggle)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and its gap are drawn only when it could be decoded. Without them the label
        // starts at the row's left edge.
        if (appInfo?.icon != null) {
            Image(
                bitmap = appInfo.icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
            Spacer(Modifier.width(9.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                appInfo?.label ?: pkg,
                color = if (appInfo != null) TextPrimary else TextSub,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null result means the package could not be resolved, so the row shows the raw
            // package name with a not-installed note.
            if (appInfo == null) {
                Text("应用未安装 · $pkg", color = TextSub, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text("${rules.size} 条", color = TextSub, fontSize = 11.5.sp)
        Spacer(Modifier.width(6.dp))
        Text(
            if (expanded) "▾" else "▸",
            color = TextSub,
            fontSize = 12.sp,
            modifier = Modifier.width(14.dp)
        )
    }
}

/** 单条规则行：线程范围/核心/独占方式 + 删除按钮；独占规则用橙色标出。 */
@Composable
private fun RuleRow(rule: ThreadPinRule, onDelete: () -> Unit) {
    // The 37dp start padding equals the 28dp icon plus the 9dp gap in AppGroupRow, so rule text
    // lines up under the app name.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 37.dp, top = 2.dp, end = 0.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // For example, a rule with an empty thread name, cpus [6,7] and exclusive set reads "全部线程
        // · CPU 6,7 · 独占" in orange.
        Text(
            // thread 为空 = 应用全部线程
            "${rule.thread.ifBlank { "全部线程" }} · CPU ${rule.cpus.joinToString(",")}${if (rule.exclusive) " · 独占" else ""}",
            modifier = Modifier.weight(1f),
            color = if (rule.exclusive) BadgeOrangeFg else TextSub,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.width(8.dp))
        Text("删除", color = Danger, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onDelete))
    }
}

/** 规则分组行用到的应用信息：应用名 + 图标（可空）。 */
private data class AppBrief(val label: String, val icon: ImageBitmap?)

/** 用 PackageManager 把包名解析成应用名 + 图标。包不存在 → 返回 null；图标解码失败时图标为 null。 */
private fun resolveApp(ctx: Context, pkg: String): AppBrief? {
    // Any failure in the lookup, such as a package that is not installed, is caught and turned
    // into null.
    return try {
        val pm = ctx.packageManager
        val info = pm.getApplicationInfo(pkg, 0)
        val label = pm.getApplicationLabel(info).toString()
        // The icon is decoded in its own runCatching, so a failed decode still returns the label
        // with a null icon.
        val icon = runCatching {
            val drawable = pm.getApplicationIcon(info)
            // Every icon is drawn into a 72×72 bitmap, whatever its source size.
            drawable.toBitmap(72, 72).asImageBitmap()
        }.getOrNull()
        AppBrief(label, icon)
    } catch (_: Throwable) {
        null
    }
}

/** 选中 = 蓝底蓝字，未选 = 淡绿底灰字。 */
@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // The 999dp corner radius is larger than any chip's height, so every chip is drawn as a full
    // pill.
    val bg = if (selected) BadgeBlueBg else BadgeGreenBg.copy(alpha = 0.35f)
    val fg = if (selected) BadgeBlueFg else TextSub
    // Padding comes after clickable, so the padded area is part of the tap target.
    Text(
        text = text,
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = fg,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1
    )
}

/** 读取各 CPU 的 cpuinfo_max_freq，最高频率为大核、最低为小核、其余为中核；
 *  读不到频率的核记为 0，标为「核」。 */
private fun coreChips(): List<CoreChip> {
    // Never fewer than one core, so at least CPU0 is always listed.
    val coreCount = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    // A core whose max frequency file is missing or can't be parsed is recorded as 0 rather than
    // failing the whole list.
    val freqs = (0 until coreCount).map { i ->
        runCatching {
            java.io.File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                .readText().trim().toLong()
        }.getOrDefault(0L)
    }
    // Tiers come from distinct positive frequencies. For example, [1800000, 1800000, 2400000,
    // 3000000] gives cores 0 and 1 小核, core 2 中核 and core 3 大核.
    val distinct = freqs.filter { it > 0 }.distinct().sorted()
    return (0 until coreCount).map { i ->
        val f = freqs[i]
        val tier = when {
            distinct.isEmpty() || f <= 0 -> "核"
            // The distinct.size check means that when all cores share one frequency, none is
            // called 大核; each falls to the next case and becomes 小核.
            f == distinct.last() && distinct.size > 1 -> "大核"
            f == distinct.first() -> "小核"
            else -> "中核"
        }
        CoreChip(index = i, label = tier)
    }
}
