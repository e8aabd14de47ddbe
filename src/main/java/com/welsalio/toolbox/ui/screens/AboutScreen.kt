/*
 * Renders a scrolling about page showing the app version, the runtime environment with root
 * status, installed modules with their versions, a feature summary, a tappable sponsor card and
 * usage notes. The version is read at once from the package manager. Module versions, root
 * availability and system info are loaded one after another on the IO dispatcher inside a single
 * launched effect. Each of those three values starts as null, and its card shows a loading text
 * until the read completes. Module versions come from one root shell script whose pipe-separated
 * output lines are parsed into an id-to-version map.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welsalio.toolbox.data.ModuleRegistry
import com.welsalio.toolbox.data.SystemInfoReader
import com.welsalio.toolbox.data.model.SystemInfo
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import com.welsalio.toolbox.ui.components.InfoRow
import com.welsalio.toolbox.ui.components.ToolCard
import com.welsalio.toolbox.ui.theme.danger
import com.welsalio.toolbox.ui.theme.primary
import com.welsalio.toolbox.ui.theme.textPrimary
import com.welsalio.toolbox.ui.theme.textSub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Text

/**
 * 关于 · 信息页。
 *   ① 版本号（从 PackageManager 读，不硬编码）
 *   ② 运行环境（机型 / 系统 / 内核 / Root 状态）
 *   ③ 已安装模块（读各 module.prop 的 version）
 *   ④ 它能做什么（按功能分组的简介）
 *   ⑤ 赞助支持（点击回调 onOpenDonation）
 *   ⑥ 使用须知
 */
@Composable
fun AboutScreen(onOpenDonation: () -> Unit) {
    val ctx = LocalContext.current

    // ① 版本号：从包信息读，不硬编码
    val versionName = remember(ctx) {
        runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "未知"
    }

    // ② 运行环境 + ③ 已安装模块：依次在 IO 线程读取
    var sys by remember { mutableStateOf<SystemInfo?>(null) }
    var rootAvailable by remember { mutableStateOf<Boolean?>(null) }
    var modules by remember { mutableStateOf<Map<String, String>?>(null) }
    // Keyed on Unit, so this runs once when the screen enters composition. The reads are
    // sequential, and each state is assigned as soon as its own read returns. The modules card
    // fills first, then the root row, then the environment rows, so a slow root check also delays
    // the system info.
    LaunchedEffect(Unit) {
        modules = withContext(Dispatchers.IO) { loadModuleVersions() }
        rootAvailable = withContext(Dispatchers.IO) { RootExecutor.isAvailable() }
        sys = withContext(Dispatchers.IO) { SystemInfoReader(ctx).read() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // 标题 + 版本号
        Text(
            "HyperOS 工具箱",
            color = textPrimary, fontSize = 30.sp, fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fallback is shown with the same prefix, as "v未知".
            Text("v$versionName", color = textSub, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            Text("·", color = textSub, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Text("面向小米 / 红米 HyperOS 的模块化系统工具箱",
                color = textSub, fontSize = 13.sp)
        }
        Spacer(Modifier.height(18.dp))

        // ② 运行环境
        ToolCard(title = "运行环境") {
            // Copied to a local because a delegated var cannot be smart-cast after the null check.
            val s = sys
            if (s == null) {
                Text("读取中…", color = textSub, fontSize = 12.sp)
            } else {
                InfoRow("设备", s.deviceModel ?: "—")
                InfoRow("芯片", s.cpuModel ?: "—")
                // Shows the UI version followed by the Android version, falling back to Android
                // alone. With uiVersion "A" and androidVersion "15" this gives "A · 15". With
                // uiVersion null the list is ["15","15"], which distinct reduces to "15". With
                // both null the empty string becomes "—".
                InfoRow("系统", listOfNotNull(s.uiVersion ?: s.androidVersion, s.androidVersion).distinct()
                    .joinToString(" · ").ifBlank { "—" })
                InfoRow("内核", s.kernelVersion ?: "—")
                InfoRow("架构", s.cpuArch ?: "—")
            }
            // Root 状态行
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Root", color = textPrimary, fontSize = 13.sp, modifier = Modifier.width(96.dp))
                // Null means the root check has not returned yet, so the row reads as pending
                // instead of unauthorized.
                val (text, color) = when (rootAvailable) {
                    null -> "检测中…" to textSub
                    true -> "已授权" to primary
                    false -> "未授权（模块功能不可用）" to danger
                }
                // Kept to one line with an ellipsis so the longest status text cannot wrap the
                // row.
                Text(text, color = color, fontSize = 12.5.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        Spacer(Modifier.height(14.dp))

        // ③ 已安装模块
        val moduleMap = modules
        // Counts every map key that matches a registry id, built-in entries included, and feeds
        // only the card subtitle. It is recomputed only when a new map instance arrives.
        val matched = remember(moduleMap) {
            (moduleMap ?: emptyMap()).keys.filter { id ->
                ModuleRegistry.ENTRIES.any { it.id == id }
            }
        }
        ToolCard(
            title = "已安装模块",
            subtitle = if (moduleMap == null) "读取中" else "${matched.size} 个"
        ) {
            // Null means still loading. An empty map, from no modules or from a failed root call,
            // falls through to the "no modules" text instead.
            if (moduleMap == null) {
                Text("读取中…", color = textSub, fontSize = 12.sp)
            } else {
                // 只列出非内置、且已安装的模块
                val installed = ModuleRegistry.ENTRIES.filter { !it.builtIn && moduleMap.containsKey(it.id) }
                if (installed.isEmpty()) {
                    Text(
                        "还没有安装任何模块。刷入模块后，对应功能会自动出现在工具页。",
                        color = textSub, fontSize = 12.5.sp, lineHeight = 19.sp
                    )
                } else {
                    installed.forEachIndexed { i, e ->
                        if (i > 0) Spacer(Modifier.height(9.dp))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(e.name, color = textPrimary, fontSize = 13.5.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                                modifier = Modifier.weight(1f))
                            Spacer(Modifier.width(8.dp))
                            val v = moduleMap[e.id] ?: "?"
                            // Adds a "v" prefix unless the value already starts with v in either
                            // case. "1.2" becomes "v1.2", "V1.2" stays as it is, and a disabled
                            // "1.2（已禁用）" becomes "v1.2（已禁用）".
                            Text(if (v.startsWith("v", true)) v else "v$v",
                                color = textSub, fontSize = 11.5.sp,
                                fontFamily = FontFamily.Monospace, maxLines = 1)
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The built-in count is taken from the registry on each composition rather
                    // than written as a fixed number.
                    Text(
                        "另有 ${ModuleRegistry.ENTRIES.count { it.builtIn }} 个内置功能（线程悬浮窗、线程录制等），不依赖模块。",
                        color = textSub, fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // ④ 它能做什么
        ToolCard(title = "它能做什么") {
            FeatureLine("系统信息",
                "一次性读齐机型、芯片、HyperOS / Android 版本、内核、构建号与安全补丁，支持一键复制。")
            FeatureLine("电池监控",
                "采样电量、电流、电压、功率、近 10 分钟续航预测，以及综合健康分与 14 天充电跨度；入选列表可进充电 / 待机 / 点亮曲线。")
            FeatureLine("系统调频",
                "把裁判模块的对应节点揉成一页 —— 锁定频点 / 电压、功耗上限、调度器参数一处调，避免散在多个模块里。")
            FeatureLine("MI Pad Refresh",
                "切换 120 / 90 / 60 Hz 刷新率；退出 APP 后按预设恢复，避免锁死高刷拖慢续航。")
            FeatureLine("线程录制",
                "以固定节拍持续采样应用的全部线程 CPU 占用，挑选一段时间后导出为 CSV，用来离线分析像「闪退卡顿」这类只发生在某一刻的问题。")
            FeatureLine("线程悬浮窗",
                "APP 外持续显示前台应用的线程 CPU 占比（Top N 可调），实时定位占用大头。")
            FeatureLine("冻结应用",
                "把不用的应用图标全部灰掉、点不开点不动；还原只需删掉标记文件并重启，不影响 APK 与数据，超级岛 / 通知完全无感。")
            FeatureLine("待机监视",
                "记录未充电时的电量消耗速率，结合充电习惯预测续航与健康走势。")
            Spacer(Modifier.height(8.dp))
            Text(
                "它本身只是前端面板：所有数据读取与写入，都由对应模块在你的设备上执行 —— 工具箱不托管模块代码。",
                color = textSub, fontSize = 11.5.sp, lineHeight = 17.sp
            )
        }
        Spacer(Modifier.height(14.dp))

        // ⑤ 赞助支持（整张卡可点击）
        ToolCard(
            title = "赞助支持",
            subtitle = "点击查看 ›",
            modifier = Modifier.clickable(onClick = onOpenDonation)
        ) {
            Text("如果工具箱对你有帮助，欢迎赞助支持。", color = textSub, fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))

        // ⑥ 使用须知
        ToolCard(title = "使用须知") {
            NoteLine("模块功能需要 Root 权限，未授权时相关功能不可用。")
            NoteLine("调整系统参数存在风险，请确认了解后再操作。")
        }
        Spacer(Modifier.height(20.dp))

        // 落款
        Text(
            "by SampleDev · Made for HyperOS",
            color = textSub.copy(alpha = 0.85f), fontSize = 11.sp,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one bullet with a medium-weight title over a wrapping description. The bullet sits in a
 * fixed 12dp column and the text column takes the remaining width, so wrapped lines stay indented
 * under the title.
 */
@Composable
private fun FeatureLine(title: String, desc: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("•", color = primary, fontSize = 13.sp,
            modifier = Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textPrimary, fontSize = 13.sp,
                fontWeight = FontWeight.Medium)
            Text(desc, color = textSub, fontSize = 11.5.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * Uses the same layout as FeatureLine with a narrower 10dp marker column and a single weighted
 * text block.
 */
@Composable
private fun NoteLine(text: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("·", color = textSub, fontSize = 12.sp,
            modifier = Modifier.width(10.dp))
        Text(text, color = textSub, fontSize = 11.5.sp, lineHeight = 17.sp,
            modifier = Modifier.weight(1f))
    }
}

/**
 * 读各模块 module.prop 的 version 字段。返回 moduleId → 显示字串（版本号 + 可选的「已禁用」）。
 * 一条 su shell 扫完所有模块。
 */
private suspend fun loadModuleVersions(): Map<String, String> {
    // 输出每行 "id|version|disabled(0/1)"
    val script = "for d in /data/adb/modules/*/; do p=\"\${d}module.prop\"; " +
        "[ -f \"\$p\" ] || continue; id=\$(basename \"\$d\"); " +
        "v=\$(sed -n 's/^version=//p' \"\$p\" | head -1); " +
        "d2=\$( [ -f \"\${d}disable\" ] && echo 1 || echo 0 ); " +
        "echo \"\$id|\$v|\$d2\"; done"
    // Runs the whole scan as one root command. For each module folder that has a module.prop, the
    // script prints "id|version|flag", where version is the first version= line and flag is 1 when
    // a disable file exists. Any Err result yields an empty map, which the screen shows as no
    // installed modules.
    return when (val r = RootExecutor.execute(script, 8_000L)) {
        is SuResult.Ok -> buildMap {
            // Each line is trimmed and split on '|'. Lines with fewer than two parts or a blank id
            // are skipped, such as the empty line after the final newline. A missing third field
            // counts as enabled. For example, "foo|1.0|1" becomes foo → "1.0（已禁用）", and "bar||0"
            // becomes bar → "?".
            r.stdout.lineSequence().forEach { line ->
                val parts = line.trim().split('|')
                if (parts.size >= 2 && parts[0].isNotBlank()) {
                    val id = parts[0].trim()
                    var v = parts[1].trim().ifBlank { "?" }
                    if (parts.getOrNull(2)?.trim() == "1") v += "（已禁用）"
                    put(id, v)
                }
            }
        }
        is SuResult.Err -> emptyMap()
    }
}
