/*
 * Collects a device summary (memory, storage, screen, refresh rate, SoC, CPU cluster layout,
 * kernel and OS version strings) into one SystemInfo. Most values come from Build fields,
 * /proc/meminfo, StatFs on /data, the WindowManager and reflective reads of
 * android.os.SystemProperties. The CPU cluster breakdown alone runs a shell script through
 * RootExecutor and parses its output. Each reader catches its own failures and returns null, so
 * one missing source leaves only that field empty.
 */
package com.welsalio.toolbox.data

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.view.WindowManager
import com.welsalio.toolbox.data.model.SystemInfo
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import java.io.File
import java.lang.reflect.Method
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

class SystemInfoReader(private val context: Context) {

    /**
     * Caches the reflected SystemProperties.get(String) after the first lookup. If two threads
     * race, both resolve the same method, so either write is fine.
     */
    @Volatile private var sysPropMethod: Method? = null

    /**
     * Keys are compared after trim and uppercase, so lookups in readCpuModel must normalise the
     * same way.
     */
    private val SOC_MARKET_NAMES: Map<String, String> = mapOf(
        "SM8750" to "骁龙 8 至尊版",
        "SM8750-AB" to "骁龙 8 至尊版",
        "SM8735" to "骁龙 8s 至尊版",
        "SM8650" to "骁龙 8 Gen 3",
        "SM8635" to "骁龙 8s Gen 3",
        "SM8550" to "骁龙 8 Gen 2",
        "SM8475" to "骁龙 8+ Gen 1",
        "SM8450" to "骁龙 8 Gen 1",
        "SM8350" to "骁龙 888"
    )

    /**
     * Moves the blocking file, shell and reflection reads onto the IO dispatcher.
     */
    suspend fun read(): SystemInfo = withContext(Dispatchers.IO) {
        coroutineScope {
            // Only the root shell call runs concurrently. The other reads run in order while it is
            // pending, and it is awaited while SystemInfo is built.
            val cpuArch = async { readCpuArch() }
            val memTotalKb = readMeminfoKb("MemTotal")
            val memAvailableKb = readMeminfoKb("MemAvailable")
            val uiVersion = readUiVersion()
            val deviceModel = readDeviceModel()
            val cpuModel = readCpuModel()

            SystemInfo(
                memTotalGb = memTotalKb?.let { it / 1024.0 / 1024.0 },
                memAvailGb = memAvailableKb?.let { it / 1024.0 / 1024.0 },
                deviceModel = deviceModel,
                cpuModel = cpuModel,
                cpuArch = cpuArch.await(),
                kernelVersion = System.getProperty("os.version"),
                androidVersion = Build.VERSION.RELEASE,
                displayVersion = Build.DISPLAY,
                uiVersion = uiVersion,
                screen = readScreen(),
                refreshHz = readRefreshHz(),
                storageTotalGb = readStorageTotal(),
                storageAvailGb = readStorageAvail()
            )
        }
    }

    /**
     * Reads the total core count from /sys/devices/system/cpu/present and groups the
     * cpufreq policies by max frequency to count cores per cluster (needs root).
     */
    suspend fun readCpuArch(): String? {
        // The first output line is the present-CPU range, such as "0-7". Each later line is
        // "policyN <affected cpus> <max freq>", such as "policy0 0 1 2 3 1804800". Missing sysfs
        // files print empty fields instead of errors.
        val script = buildString {
            append("cat /sys/devices/system/cpu/present")
            append("; for p in /sys/devices/system/cpu/cpufreq/policy*")
            append("; do echo \"\$(basename \$p) \$(cat \$p/affected_cpus 2>/dev/null)")
            append(" \$(cat \$p/cpuinfo_max_freq 2>/dev/null)\"")
            append("; done")
        }
        val result = RootExecutor.execute(script)
        if (result is SuResult.Ok) {
            val lines = result.stdout.lineSequence().toList()
            // If the first line cannot be counted, the whole breakdown is given up.
            val totalCores = lines.firstOrNull()?.let { parseCpuRangeCount(it) } ?: return null

            // one (max_freq, cpu count) pair per policy line (id, affected_cpus, max_freq)
            val policies = lines.drop(1).mapNotNull { line ->
                val parts = line.split(Regex("\\s+")).filter { it.isNotBlank() }
                // A policy with empty affected_cpus leaves only two fields and is skipped.
                if (parts.size < 3) return@mapNotNull null
                val maxFreq = parts.last().toLongOrNull() ?: return@mapNotNull null
                // The middle fields are space-separated CPU ids. They are joined with commas so
                // parseCpuRangeCount can count them: "0 1 2 3" becomes "0,1,2,3", which gives 4.
                val cpuCount = parts.drop(1).dropLast(1).joinToString(",")
                    .let { parseCpuRangeCount(it) }
                    ?: return@mapNotNull null
                maxFreq to cpuCount
            }

            if (policies.isNotEmpty()) {
                val socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Build.SOC_MODEL?.trim()?.uppercase(Locale.ROOT)
                } else {
                    null
                }
                // Group by unique max freq, sort descending, sum core counts
                val clusters = policies.groupBy { it.first }
                    .toList()
                    .sortedByDescending { (freq, _) -> freq }
                    .map { (_, group) -> group.sumOf { it.second } }
                return formatCpuArch(totalCores, clusters, socModel)
            }
        }
        // Reached when root fails or no policy line parses.
        return null
    }

    private fun formatCpuArch(
        total: Int,
        clusters: List<Int>,
        socModel: String?
    ): String {
        // With a single cluster there is nothing to break down, so only the total is shown, such
        // as "8核".
        if (clusters.size <= 1) {
            return "${total}核"
        }

        val labels = when (clusters.size) {
            // SoC models beginning with SM875 get a different two-cluster label pair than other
            // two-cluster chips.
            2 -> if (socModel != null && socModel.startsWith("SM875")) {
                listOf("超大核", "性能核")
            } else {
                listOf("大核", "小核")
            }
            3 -> listOf("大核", "中核", "小核")
            4 -> listOf("超大核", "大核", "中核", "小核")
            else -> List(clusters.size) { "核" }
        }

        // Labels are listed fastest first to match the cluster order. For example, total 8 with
        // [1, 3, 4] gives "8核 · 1大核 + 3中核 + 4小核".
        val breakdown = clusters.zip(labels).joinToString(" + ") { (count, label) -> "$count$label" }
        return "${total}核 · $breakdown"
    }

    /**
     * Counts CPUs in a sysfs list such as "0-3,6", which gives 4 + 1 = 5. A blank input, a
     * reversed range, or any token that is not a number returns null. This includes the empty
     * token left by a trailing comma.
     */
    private fun parseCpuRangeCount(range: String): Int? {
        if (range.isBlank()) return null
        var total = 0
        for (token in range.split(",")) {
            val t = token.trim()
            val dash = t.indexOf('-')
            if (dash > 0) {
                val start = t.substring(0, dash).toIntOrNull() ?: return null
                val end = t.substring(dash + 1).toIntOrNull() ?: return null
                if (end < start) return null
                total += end - start + 1
            } else {
                t.toIntOrNull() ?: return null
                total += 1
            }
        }
        return total
    }

    fun readMeminfoKb(key: String): Double? {
        val raw = readProc("/proc/meminfo") ?: return null
        // A line such as "MemTotal:       7812345 kB" yields 7812345.0. The file is reread on each
        // call.
        val line = raw.lineSequence().firstOrNull { it.startsWith("$key:") } ?: return null
        return line.substringAfter(':').trim().substringBefore(' ').toDoubleOrNull()
    }

    /**
     * Catches all Throwables, so unreadable files simply read as absent.
     */
    private fun readProc(path: String): String? = try {
        File(path).readText()
    } catch (_: Throwable) {
        null
    }

    fun readCpuModel(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val soc = Build.SOC_MODEL
            // The raw SoC string is kept in the output, so a matched name shows as "<market name>
            // · <raw model>".
            if (soc.isNotBlank()) {
                val upper = soc.trim().uppercase(Locale.ROOT)
                val marketName = SOC_MARKET_NAMES[upper]
                return if (marketName != null) "$marketName · $soc" else soc
            }
        }
        // Used before API 31 or when SOC_MODEL is blank.
        return Build.HARDWARE
    }

    /**
     * Tries the vendor properties in a fixed priority order. systemProperty returns null for blank
     * values, so each empty property falls through to the next source.
     */
    fun readUiVersion(): String? {
        systemProperty("ro.mi.os.version.name")?.let { return friendlyOsName(it) }
        systemProperty("ro.mi.os.version.code")?.let { return "HyperOS $it" }
        systemProperty("ro.mi.os.version.incremental")?.let {
            Regex("OS(\\d+\\.\\d+)").find(it)?.let { m -> return "HyperOS ${m.groupValues[1]}" }
        }
        // Any legacy version name starting with "V" is mapped to the fixed label instead of its
        // own value.
        systemProperty("ro.miui.ui.version.name")?.let { return if (it.startsWith("V")) "HyperOS" else it }
        Build.VERSION.INCREMENTAL?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    private fun friendlyOsName(name: String): String = when {
        // Turns names like "OS2.0" into the prefixed form "… 2.0". Every other branch returns the
        // name unchanged.
        name.startsWith("OS", ignoreCase = true) && name.length > 2 -> "HyperOS ${name.substring(2)}"
        name.startsWith("HyperOS") -> name
        name.startsWith("MIUI") -> name
        else -> name
    }

    fun readDeviceModel(): String? {
        // Prefers the marketing name over the model code, and uses Build.MODEL only when neither
        // property is set.
        systemProperty("ro.product.marketname")?.let { return it }
        systemProperty("ro.product.model")?.let { return it }
        if (Build.MODEL.isNotBlank()) return Build.MODEL
        return null
    }

    @Suppress("PrivateApi")
    private fun systemProperty(key: String): String? {
        return try {
            val method = sysPropMethod ?: run {
                val m = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java)
                sysPropMethod = m
                m
            }
            (method.invoke(null, key) as? String)?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    fun readScreen(): String? = try {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, the size is taken from the maximum window bounds. Older
                // releases use the deprecated Display width and height.
                val bounds = it.maximumWindowMetrics.bounds
                "${bounds.width()}×${bounds.height()}"
            } else {
                @Suppress("DEPRECATION")
                val display = it.defaultDisplay
                "${display.width}×${display.height}"
            }
        }
    } catch (_: Throwable) {
        null
    }

    fun readRefreshHz(): Float? = try {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        wm?.let {
            // Returns the default display's current refresh rate as a Float, or null if the window
            // service is unavailable.
            @Suppress("DEPRECATION")
            it.defaultDisplay.refreshRate
        }
    } catch (_: Throwable) {
        null
    }

    fun readStorageTotal(): Long? = try {
        val stat = StatFs("/data")
        // Integer division truncates, so 119.9 GiB of capacity reports as 119.
        stat.totalBytes / 1024L / 1024L / 1024L
    } catch (_: Throwable) { null }

    fun readStorageAvail(): Long? = try {
        val stat = StatFs("/data")
        // Counts only the bytes available to the app on /data, truncated to whole GiB the same way
        // as readStorageTotal.
        stat.availableBytes / 1024L / 1024L / 1024L
    } catch (_: Throwable) { null }
}
