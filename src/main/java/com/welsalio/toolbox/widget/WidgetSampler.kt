/*
 * Collects one widget snapshot: memory load from ActivityManager, and CPU load, CPU temperature
 * and the current scheduling tier from a single root shell script. The script's output is split
 * into marker-delimited sections, and each section goes to its own parser. CPU load is the
 * difference between two /proc/stat readings. The previous totals are kept in SharedPreferences
 * between calls, so the first call with no stored snapshot reports no CPU value. The tier comes
 * from comparing the module's frequency and WALT config with each built-in preset.
 */
package com.welsalio.toolbox.widget

import android.app.ActivityManager
import android.content.Context
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import java.util.HashMap

/**
 * 一次 root 取样：CPU/内存/温度/当前调度档。
 * CPU 用 /proc/stat 两次差分，上次快照存 SharedPreferences。
 */
object WidgetSampler {

    private const val PREF = "widget_state"
    private const val KEY_STAT_TOTAL = "cpu_total"
    private const val KEY_STAT_IDLE = "cpu_idle"
    private const val KEY_STAT_AT = "cpu_at"

    private data class Preset(
        val label: String,
        val cap: Int,      // cap% -> 频率
        val hisp: Int,     // system_hispeed_percent
        val up: Int,       // walt up_rate_limit us/1000
        val down: Int,     // walt down_rate_limit us/1000
        val hl0: Int,      // policy0.hispeed_load
        val hl1: Int,      // policy6.hispeed_load
    )

    /**
     * parseTier checks these in this order and returns the first full match, so of two identical
     * presets only the earlier label could ever be reported.
     */
    private val PRESETS = listOf(
        Preset("省电", 55, 70, 500, 200, 95, 98),
        Preset("均衡", 70, 80, 1000, 0, 85, 90),
        Preset("流畅", 85, 85, 20, 150, 75, 80),
        Preset("极速", 100, 100, 0, 250, 50, 60),
    )

    // 频率表（kHz）
    private val SMALL_FREQS = listOf(384000, 556800, 748800, 960000, 1152000, 1363200, 1555200, 1785600, 1996800, 2227200, 2400000, 2745600, 2918400, 3072000, 3321600, 3532800)
    /**
     * Both tables must stay ascending with the top frequency last, because presetFreq treats
     * last() as the maximum and picks the first entry at or above its target.
     */
    private val BIG_FREQS = listOf(1017600, 1209600, 1401600, 1689600, 1958400, 2246400, 2438400, 2649600, 2841600, 3072000, 3283200, 3513600, 3801600, 4089600, 4204800, 4320000)

    private val SCRIPT = """
        echo '@@STAT@@'
        head -1 /proc/stat 2>/dev/null
        echo '@@TEMP@@'
        for z in /sys/class/thermal/thermal_zone*; do
          t=${'$'}(cat ${'$'}z/type 2>/dev/null); v=${'$'}(cat ${'$'}z/temp 2>/dev/null)
          [ -n "${'$'}t" ] && [ -n "${'$'}v" ] && echo "${'$'}t=${'$'}v"
        done
        echo '@@FREQ@@'
        grep -E '^system=|^system_hispeed_percent=' /data/adb/modules/sched_optimizer/config/scene_freqs.conf 2>/dev/null
        echo '@@WALT@@'
        grep -E '^policy[06]\.(up_rate_limit_us|down_rate_limit_us|hispeed_load)=' /data/adb/modules/sched_optimizer/config/walt_system.conf 2>/dev/null
        echo '@@END@@'
    """.trimIndent()

    suspend fun sample(context: Context): WidgetData {
        val mem = memPercent(context)
        // Memory is read first so it is still reported when the root call fails; any non-Ok result
        // gives null CPU and temperature and a dash as the tier.
        val res = RootExecutor.execute(SCRIPT, 5000L)
        if (res !is SuResult.Ok) {
            return WidgetData(null, mem, null, "—")
        }
        val sections = splitSections(res.stdout)
        val cpu = cpuPercent(context, sections["STAT"].orEmpty())
        val temp = parseTemp(sections["TEMP"].orEmpty())
        val tier = parseTier(sections["FREQ"].orEmpty(), sections["WALT"].orEmpty())
        return WidgetData(cpu, mem, temp, tier)
    }

    private fun splitSections(raw: String): Map<String, String> {
        val out = HashMap<String, String>()
        var cur: String? = null
        val buf = StringBuilder()
        val re = Regex("@@([A-Z]+)@@")
        for (line in raw.lineSequence()) {
            val m = re.matchEntire(line.trim())
            if (m != null) {
                if (cur != null) out[cur] = buf.toString()
                buf.setLength(0)
                cur = m.groupValues[1]
            } else {
                if (cur != null && cur != "END") buf.append(line).append('\n')
            }
        }
        if (cur != null && cur != "END") out[cur] = buf.toString()
        return out
    }

    /**
     * Load is the busy share of the jiffies elapsed since the stored snapshot. If the previous
     * total and idle were 1000 and 800 and the new ones are 1200 and 950, then dT is 200, dI is
     * 150, and (200 - 150) / 200 gives 25.
     */
    private fun cpuPercent(context: Context, statLine: String): Int? {
        val parts = statLine.trim().split(Regex("\\s+"))
        if (parts.size < 5 || !parts[0].startsWith("cpu")) return null
        val nums = parts.drop(1).mapNotNull { it.toLongOrNull() }
        if (nums.size < 4) return null
        val idle = nums[3] + (nums.getOrNull(4) ?: 0L)  // idle + iowait
        val total = nums.sum()
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val pTotal = prefs.getLong(KEY_STAT_TOTAL, -1)
        val pIdle = prefs.getLong(KEY_STAT_IDLE, -1)
        // The snapshot is saved before the checks below, so a reading that yields null still
        // becomes the baseline for the next call.
        prefs.edit()
            .putLong(KEY_STAT_TOTAL, total)
            .putLong(KEY_STAT_IDLE, idle)
            .putLong(KEY_STAT_AT, System.currentTimeMillis())
            .apply()
        // -1 means no earlier snapshot, and a total that did not grow also yields null.
        if (pTotal < 0 || total <= pTotal) return null
        val dT = total - pTotal
        val dI = idle - pIdle
        if (dT <= 0) return null
        return ((dT - dI).toDouble() / dT * 100.0).roundToIntSafe().coerceIn(0, 100)
    }

    private fun Double.roundToIntSafe(): Int = Math.round(this).toInt()

    /**
     * Readings above 1000 are read as millidegrees, so 48500 becomes 48.5, while smaller ones are
     * taken as whole degrees; a result outside 1..120 is returned as null.
     */
    private fun parseTemp(section: String): Float? {
        // cpu*/cpuss* 取最大非零。
        var maxV: Long? = null
        for (line in section.lineSequence()) {
            val eq = line.indexOf('=')
            if (eq <= 0) continue
            val type = line.substring(0, eq).trim().lowercase()
            val v = line.substring(eq + 1).trim().toLongOrNull() ?: continue
            if (v <= 0) continue
            if (type.startsWith("cpu") || type.startsWith("cpuss")) {
                if (maxV == null || v > maxV) maxV = v
            }
        }
        val t = maxV ?: return null
        val c = if (t > 1000) t / 1000.0f else t.toFloat()
        return if (c in 1f..120f) c else null
    }

    /**
     * Any missing or malformed piece yields "自定义". In the system= line, indices 1 and 3 are
     * compared with the preset's small and big frequency, while indices 0 and 2 must be -1 or
     * equal that same frequency.
     */
    private fun parseTier(freqSection: String, waltSection: String): String {
        val systemLine = freqSection.lineSequence().firstOrNull { it.startsWith("system=") }
            ?: return "自定义"
        val nums = systemLine.removePrefix("system=").split(',').mapNotNull { it.trim().toIntOrNull() }
        if (nums.size < 4) return "自定义"
        val hisp = freqSection.lineSequence().firstOrNull { it.startsWith("system_hispeed_percent=") }
            ?.substringAfter('=')?.trim()?.toIntOrNull() ?: return "自定义"

        val w = HashMap<String, Int>()
        for (line in waltSection.lineSequence()) {
            val eq = line.indexOf('=')
            if (eq <= 0) continue
            // The elvis continue runs before the store, so a key whose value is not an integer
            // gets no entry; it then compares as null and fails every preset.
            w[line.substring(0, eq).trim()] = line.substring(eq + 1).trim().toIntOrNull() ?: continue
        }

        val su = pickFreq(SMALL_FREQS, nums[1])
        val bu = pickFreq(BIG_FREQS, nums[3])
        for (p in PRESETS) {
            // With cap 70 the small target is 3532800 × 70 / 100 = 2472960, and the first entry at
            // or above it is 2745600. Cap 100 gives -1, so 极速 matches only when all four system=
            // fields are -1.
            val presetSu = presetFreq(SMALL_FREQS, p.cap)
            val presetBu = presetFreq(BIG_FREQS, p.cap)
            val syncSU = nums[0] == -1 || (presetSu != -1 && nums[0] == presetSu)
            val syncBU = nums[2] == -1 || (presetBu != -1 && nums[2] == presetBu)
            if (!(syncSU && syncBU)) continue
            if (su == presetSu && bu == presetBu
                && hisp == p.hisp
                && w["policy0.up_rate_limit_us"] == p.up * 1000
                && w["policy6.up_rate_limit_us"] == p.up * 1000
                && w["policy0.down_rate_limit_us"] == p.down * 1000
                && w["policy6.down_rate_limit_us"] == p.down * 1000
                && w["policy0.hispeed_load"] == p.hl0
                && w["policy6.hispeed_load"] == p.hl1
            ) {
                return p.label
            }
        }
        return "自定义"
    }

    private fun presetFreq(freqs: List<Int>, pct: Int): Int {
        // Returns -1 for pct of 100 or more and for pct of zero or less. Otherwise the target is
        // pct percent of the last entry, rounded down, and the last entry is returned if no entry
        // reaches the target.
        if (pct <= 0 || pct >= 100) return -1
        val max = freqs.last()
        val target = (max.toLong() * pct / 100).toInt()
        return freqs.firstOrNull { it >= target } ?: max
    }

    @Suppress("UNUSED_PARAMETER")
    private fun pickFreq(freqs: List<Int>, v: Int): Int = v

    /**
     * Reports the used share of total memory, rounded: 8 GB total with 2 GB available gives 75,
     * and a non-positive total gives 0.
     */
    private fun memPercent(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val total = mi.totalMem
        if (total <= 0) return 0
        return (total - mi.availMem).toDouble().let {
            (it / total * 100.0).roundToIntSafe()
        }.coerceIn(0, 100)
    }
}
