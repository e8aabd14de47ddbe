/*
 * Keeps a fixed, ordered list of feature entries and decides which ones to show from a set of
 * installed module ids. Each entry carries a group name from the constants below, and GROUP_ORDER
 * ranks those groups. MODULE_IDS is computed once from ENTRIES when the object is initialised.
 * entryOf scans ENTRIES in order and returns the first entry whose id matches. isVisible checks
 * the built-in flag first, then the entry's requiredModuleId, and only then the entry's own id.
 */
package com.welsalio.toolbox.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.BatterySaver
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 模块注册表：统一管理各功能入口。
 *
 * 条目是否显示由 [Entry.builtIn] 与 [Entry.requiredModuleId] 决定：
 * - builtIn 为 true → 始终显示，且不计入 [MODULE_IDS]（内置能力）。
 * - 否则 → 仅当所需模块（requiredModuleId，为空时为条目自身）已安装时显示。
 *
 * 条目按 [Entry.group] 分组，组顺序由 [GROUP_ORDER] 决定。
 */
object ModuleRegistry {

    /** 功能组显示名称（即 group 字段取值）。 */
    const val GROUP_PERFORMANCE = "性能与监控"
    /**
     * Entries match a group by string equality with these values, so each entry should use the
     * constant rather than a copied literal.
     */
    const val GROUP_DEVICE = "设备控制"
    const val GROUP_DISPLAY = "显示体验"
    const val GROUP_MODULE = "系统调节"
    const val GROUP_BUILT_IN = "系统工具"

    /** 功能组的展示顺序。 */
    val GROUP_ORDER = listOf(
        GROUP_PERFORMANCE,
        GROUP_DEVICE,
        GROUP_DISPLAY,
        GROUP_MODULE,
        GROUP_BUILT_IN,
    )

    /**
     * 功能条目。
     *
     * [group] 为功能组显示名称；[requiredModuleId] 为空时依赖条目自身的模块，
     * 非空时依赖指定模块；[builtIn] 为 true 的条目始终显示。
     */
    data class Entry(
        val id: String,
        val icon: ImageVector,
        val name: String,
        val description: String,
        val group: String,
        val requiredModuleId: String? = null,
        val builtIn: Boolean = false,
    )

    /**
     * ENTRIES must stay above MODULE_IDS, because object properties initialise in textual order
     * and MODULE_IDS reads this list. Ids should be unique, since entryOf returns only the first
     * match. Five of the 13 entries are built in, so MODULE_IDS holds 8 ids. That includes
     * thread_pin and sleep_tools, even though their visibility depends on sched_optimizer.
     */
    val ENTRIES = listOf(
        // ── 性能与监控 ───────────────────────────────────────
        Entry("sched_optimizer", Icons.Rounded.Tune, "SOC 调度",
            "游戏场景性能优化", GROUP_PERFORMANCE),
        Entry("fps_recorder", Icons.Rounded.Speed, "帧率统计",
            "实时监控与历史记录", GROUP_PERFORMANCE),
        Entry("thread_overlay", Icons.Rounded.Memory, "线程悬浮窗",
            "前台应用的线程与所在核心", GROUP_PERFORMANCE,
            builtIn = true),
        Entry("thread_pin", Icons.Rounded.PushPin, "线程锁定",
            "指定线程固定核心", GROUP_PERFORMANCE,
            requiredModuleId = "sched_optimizer"),
        Entry("thread_record", Icons.Rounded.FiberManualRecord, "线程录制",
            "录制线程占用并分析", GROUP_PERFORMANCE, builtIn = true),
        Entry("power_stats", Icons.Rounded.BatterySaver, "功耗统计",
            "按应用统计平均功耗", GROUP_PERFORMANCE, builtIn = true),

        // ── 设备控制 ────────────────────────────────────────
        Entry("hyperos_charge_optimization", Icons.Rounded.Bolt, "充电控制",
            "温控与充电模式", GROUP_DEVICE),
        Entry("xiaomi_fan_control", Icons.Rounded.Air, "风扇控制",
            "温度曲线与转速", GROUP_DEVICE),
        Entry("wifi_switcher", Icons.Rounded.Wifi, "WiFi 优选",
            "按名单和信号自动切换", GROUP_DEVICE),

        // ── 显示体验 ────────────────────────────────────────
        Entry("brightness_floor", Icons.Rounded.LightMode, "亮度优化",
            "自动亮度下限守护", GROUP_DISPLAY),

        // ── 系统调节 ────────────────────────────────────────
        Entry("sleep_tools", Icons.Rounded.Bedtime, "睡眠省电",
            "息屏时段低功耗策略", GROUP_MODULE,
            requiredModuleId = "sched_optimizer"),

        // ── 系统工具 ────────────────────────────────────────
        Entry("system_tools", Icons.Rounded.Build, "系统工具",
            "组件、Doze、刷新率与 WALT", GROUP_BUILT_IN, builtIn = true),
        Entry("privacy_block", Icons.Rounded.Security, "隐私拦截",
            "拦截采集/安全组件上报域名", GROUP_BUILT_IN, builtIn = true),
    )

    /** 非内置条目的模块 ID。 */
    val MODULE_IDS: List<String> = ENTRIES
        .filter { !it.builtIn }
        .map { it.id }

    /** 按 module_id 取条目，未注册返回 null。 */
    fun entryOf(id: String): Entry? = ENTRIES.firstOrNull { it.id == id }

    /**
     * 该条目是否应展示。
     *
     * - builtIn 为 true → 始终显示。
     * - 否则 → 仅当已安装模块集合包含 (requiredModuleId ?: id) 时显示。
     */
    fun isVisible(entry: Entry, installedModules: Collection<String>): Boolean =
        when {
            // Because this case is checked first, a built-in entry is shown even if it also names
            // a requiredModuleId.
            entry.builtIn -> true
            // With installed = {sched_optimizer}, thread_pin is shown although its own id is
            // absent. With installed = {thread_pin} alone, it stays hidden.
            entry.requiredModuleId != null -> installedModules.contains(entry.requiredModuleId)
            else -> installedModules.contains(entry.id)
        }
}
