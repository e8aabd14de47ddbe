/*
 * Reads root-shell state for a system tuning screen: which managed packages are installed for user
 * 0, which of them sit in the device-idle whitelist, the supported and current display refresh
 * rates, and how many WALT tunable nodes are locked read-only. readAll runs four shell commands
 * one after another through RootExecutor and folds the results into one SystemToolsState.
 * Component and whitelist failures are joined into the shared error text, while refresh-rate and
 * WALT failures go into their own fields. The internal parse functions are pure and take raw
 * stdout, so they can be exercised without a shell.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.SystemComponent
import com.welsalio.toolbox.data.model.SystemToolsState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlin.math.roundToInt

/**
 * 「系统与性能调优」状态读取。
 *
 * 只做读取：受控组件是否安装、Doze 休眠白名单、刷新率和 WALT 节点锁定情况。
 */
object SystemToolsSource {

    /**
     * Components checked against `pm list packages`; this order is the order of
     * SystemToolsState.components, and componentStates sets each entry's installedForUser.
     */
    val managedComponents = listOf(
        SystemComponent("com.xiaomi.joyose", "Joyose"),
        SystemComponent("com.miui.analytics", "MIUI Analytics / OneTrack"),
        SystemComponent("com.mobiletools.systemhelper", "采集服务（应用/设备信息）"),
        SystemComponent("com.miui.guardprovider", "系统安全组件（病毒引擎/上报）"),
    )

    /** 受控的 Doze 休眠白名单清单，用来标出哪些包实际在系统休眠白名单里。 */
    val dozePackages = listOf(
        "com.unionpay.tsmservice.mi",
        "com.xiaomi.account",
        "com.miui.gallery",
        "com.miui.systemAdSolution",
        "com.baidu.input_mi",
        "com.miui.micloudsync",
        "com.miui.cloudbackup",
        "com.xiaomi.aicr",
        "com.iflytek.inputmethod.miui",
        "com.xiaomi.market",
        "com.miui.cloudservice",
        "com.sohu.inputmethod.sogou.xiaomi",
        "com.miui.analytics",
        "com.miui.weather2",
        "com.miui.voiceassist",
        "com.miui.greenguard",
        "com.eg.android.AlipayGphone",
    )

    /**
     * Node names probed under every policy in waltPolicies; with 9 names and 2 policies,
     * waltCountShell checks 18 paths.
     */
    val waltGuardNodes = listOf(
        "adaptive_level_1", "boost", "hispeed_cond_freq", "hispeed_load", "pl",
        "rtg_boost_freq", "target_loads", "adaptive_low_freq", "adaptive_high_freq",
    )

    /**
     * CPU frequency policy numbers whose walt directory is probed.
     */
    private val waltPolicies = listOf(0, 6)

    /**
     * Total probed paths, 9 × 2 = 18, reported as waltTotal so it can be compared with the counts
     * from parseWaltCount.
     */
    val waltNodeTotal: Int get() = waltGuardNodes.size * waltPolicies.size

    suspend fun readAll(): SystemToolsState {
        // One shell call checks every component: joining with "; " lets each command run even if
        // an earlier one exits non-zero, and their output lines run together for componentStates.
        val componentCmd = managedComponents.joinToString("; ") {
            "pm list packages --user 0 '${it.packageName}'"
        }
        // These two reads use RootExecutor's default timeout, unlike the refresh and WALT reads,
        // which pass READ_TIMEOUT_MS.
        val componentRead = RootExecutor.execute(componentCmd)
        val dozeRead = RootExecutor.execute("dumpsys deviceidle whitelist")

        // Any result other than Ok gives null stdout; the error text falls back to 未知错误 when the
        // result is not an Err either.
        val componentOut = (componentRead as? SuResult.Ok)?.stdout
        val dozeOut = (dozeRead as? SuResult.Ok)?.stdout
        val errors = buildList {
            // A failed read empties only its own section, and its reason is joined into error.
            if (componentOut == null) add(
                "读取系统组件失败：${(componentRead as? SuResult.Err)?.message ?: "未知错误"}"
            )
            if (dozeOut == null) add(
                "读取 Doze 白名单失败：${(dozeRead as? SuResult.Err)?.message ?: "未知错误"}"
            )
        }

        // Refresh rate and WALT failures go into their own error fields, not into error.
        val (refreshRates, currentHz, refreshMessage) = readRefreshRate()
        val (waltLocked, waltNodeFound, waltMessage) = readWaltLock()

        return SystemToolsState(
            components = componentOut?.let(::componentStates).orEmpty(),
            dozeWhitelistedPackages = dozeOut?.let { managedDozePackages(parseDozeWhitelist(it)) }.orEmpty(),
            refreshRates = refreshRates,
            currentRefreshRate = currentHz,
            refreshRateError = refreshMessage,
            waltLocked = waltLocked,
            waltExisting = waltNodeFound,
            waltTotal = waltNodeTotal,
            waltError = waltMessage,
            error = errors.takeIf { it.isNotEmpty() }?.joinToString("；"),
        )
    }

    private suspend fun readRefreshRate(): Triple<List<Int>, Int?, String?> {
        // Three reads in one shell call, split by __RATE_SEP__ marker lines so parseRefreshRead
        // can tell the grep line and the two settings values apart.
        val cmd = "dumpsys display | grep -m1 supportedRefreshRates; echo __RATE_SEP__; " +
            "settings get secure miui_refresh_rate; echo __RATE_SEP__; " +
            "settings get system peak_refresh_rate"
        val read = RootExecutor.execute(cmd, READ_TIMEOUT_MS)
        val out = (read as? SuResult.Ok)?.stdout ?: run {
            val message = (read as? SuResult.Err)?.message ?: "未知错误"
            return Triple(emptyList(), null, "读取系统刷新率失败：$message")
        }
        val (rates, current) = parseRefreshRead(out)
        // An empty rate list counts as a failure even when the shell succeeded, and any current
        // value is dropped.
        return if (rates.isEmpty()) {
            Triple(emptyList(), null, "未读取到系统支持的刷新率")
        } else {
            Triple(rates, current, null)
        }
    }

    private suspend fun readWaltLock(): Triple<Int, Int, String?> {
        val read = RootExecutor.execute(waltCountShell(), READ_TIMEOUT_MS)
        val out = (read as? SuResult.Ok)?.stdout ?: run {
            val message = (read as? SuResult.Err)?.message ?: "未知错误"
            return Triple(0, 0, "检测失败：$message")
        }
        // Unparseable output yields 0 locked and 0 found together with a message.
        return parseWaltCount(out)?.let { (locked, found) ->
            Triple(locked, found, null)
        } ?: Triple(0, 0, "检测失败：无法解析节点状态")
    }

    /** 纯函数：按 [output]（`pm list packages` 的输出）标出每个受控组件的 [SystemComponent.installedForUser]。 */
    internal fun componentStates(output: String): List<SystemComponent> = managedComponents.map { comp ->
        comp.copy(installedForUser = output.lineSequence().any { it.trim() == "package:${comp.packageName}" })
    }

    /** 纯函数：解析 `dumpsys deviceidle whitelist`，拉出所有 `user,<pkg>` 行的包名。 */
    internal fun parseDozeWhitelist(output: String): List<String> = output.lineSequence()
        .mapNotNull { line ->
            val parts = line.trim().split(",")
            // For a line "user,com.example.app" this yields com.example.app; lines whose first
            // field is anything else, or whose name is empty, are skipped.
            if (parts.size >= 2 && parts[0] == "user") parts[1].trim().takeIf { it.isNotEmpty() } else null
        }
        .distinct()
        .toList()

    /** 纯函数：从给定的完整白名单里，筛出属于 [dozePackages] 受控清单的部分。 */
    internal fun managedDozePackages(whitelist: List<String>): List<String> =
        whitelist.filter { it in dozePackages }.distinct()

    /** 纯函数：从 `dumpsys display | grep supportedRefreshRates` 的输出里解析出支持的刷新率列表（Hz）。 */
    internal fun parseSupportedRates(output: String): List<Int> {
        // For "supportedRefreshRates [60.000004, 120.00001]" the group is "60.000004, 120.00001",
        // which rounds to [60, 120]; non-positive values are dropped, duplicates removed and the
        // list sorted ascending.
        val match = Regex("""supportedRefreshRates \[([^\]]+)]""").find(output) ?: return emptyList()
        return match.groupValues[1].split(',')
            .mapNotNull { it.trim().toFloatOrNull()?.roundToInt() }
            .filter { it > 0 }
            .distinct()
            .sorted()
    }

    /** 纯函数：从 readRefreshRate 的完整输出里拆出支持的刷新率列表和当前生效的刷新率（Hz）；缺数/非数字统一按未设置（0）处理。 */
    internal fun parseRefreshRead(output: String): Pair<List<Int>, Int?> {
        val parts = output.split(REFRESH_SEP)
        val rates = parseSupportedRates(parts.getOrNull(0).orEmpty())
        // A settings value of "null", a non-number or 0 becomes null here and falls through to the
        // next source.
        val miuiHz = parts.getOrNull(1)?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        val peakHz = parts.getOrNull(2)?.trim()?.toIntOrNull()?.takeIf { it > 0 }
        // Priority is the secure setting, then the peak setting, then the lowest supported rate;
        // e.g. rates [60, 120], secure "null" and peak "120" give a current rate of 120.
        val currentHz = miuiHz ?: peakHz ?: rates.firstOrNull()
        return rates to currentHz
    }

    /**
     * Must match the echo markers in readRefreshRate's command, or every value lands in the first
     * part.
     */
    private const val REFRESH_SEP = "__RATE_SEP__"

    // 用 `stat -c %a` 直接拿权限位数字判断：e 统计实际存在的节点数，
    // c 统计其中权限为 444（已锁住）的节点数，最后输出 "c/e"。
    internal fun waltCountShell(): String {
        val sb = StringBuilder("c=0; e=0; ")
        for (policy in waltPolicies) for (node in waltGuardNodes) {
            val path = "/sys/devices/system/cpu/cpufreq/policy$policy/walt/$node"
            // Only existing regular files increment e; stat errors are discarded, so an unreadable
            // node leaves c unchanged.
            sb.append("f=$path; if [ -f \"\$f\" ]; then e=\$((e+1)); ")
            sb.append("[ \"\$(stat -c %a \"\$f\" 2>/dev/null)\" = 444 ] && c=\$((c+1)); fi; ")
        }
        sb.append("echo \"\$c/\$e\"")
        return sb.toString()
    }

    internal fun parseWaltCount(output: String): Pair<Int, Int>? {
        // Takes the first "digits/digits" pair, e.g. "18/18" gives (18, 18); toIntOrNull returns
        // null for values too large for Int.
        val m = Regex("(\\d+)/(\\d+)").find(output.trim()) ?: return null
        return (m.groupValues[1].toIntOrNull() ?: return null) to (m.groupValues[2].toIntOrNull() ?: return null)
    }

    /**
     * Eight-second limit for the refresh-rate and WALT reads.
     */
    private const val READ_TIMEOUT_MS = 8_000L
}
