/*
 * Measures per-app battery drain on a rooted device in two ways: by reading JSON and state files
 * under /data/system/schedbrain through RootExecutor, and by running its own sampler. start
 * launches loop on an IO coroutine. Every INTERVAL_MS, tick calls sample for battery current,
 * voltage, status, the foreground package and /proc/stat totals, publishes a Live snapshot, and
 * credits the reading to that package's Accum in acc before republishing stats. attach must run
 * first for persistence: it picks the file and loads saved totals, which persist writes back
 * periodically, on stop and on reset. readBrain also refreshes live through parseLive and
 * readBatteryOnce.
 */
package com.welsalio.toolbox.data

import android.content.Context
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object PowerStats {

    private const val BRAIN_POWER = "/data/system/schedbrain/power.json"
    private const val BRAIN_HISTORY = "/data/system/schedbrain/power_history.json"
    private const val RESET_REQ = "/data/system/schedbrain/power_reset"
    /**
     * This is the sampling period, and tick also credits each accepted sample with exactly this
     * many milliseconds of foreground time, whatever the real gap was.
     */
    private const val INTERVAL_MS = 2000L
    /**
     * Latest instantaneous readings for the UI; tick replaces the whole value each sample, while
     * readBrain's helpers patch only some fields with copy.
     */
    data class Live(
        val powerW: Double = 0.0,
        val currentMa: Int = 0,
        val voltageV: Double = 0.0,
        val charging: Boolean = false,
        val fgPkg: String = "",
        val cpuPct: Float = 0f,
        val totalFgSec: Long = 0,
        val totalMah: Double = 0.0,
    )

    /**
     * Running totals per package: energyWs is watt-seconds, cpuWeighted is CPU percent times
     * seconds, and powerSum divided by samples gives average watts.
     */
    private class Accum(
        var fgMs: Long = 0, var samples: Int = 0, var energyWs: Double = 0.0,
        var mah: Double = 0.0, var cpuWeighted: Double = 0.0, var powerSum: Double = 0.0,
    )

    /**
     * SupervisorJob keeps a failed child job from cancelling the scope, so later start calls can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /**
     * Keyed by package name; buildStats re-sorts the output by mAh, so insertion order does not
     * reach the UI.
     */
    private val acc = LinkedHashMap<String, Accum>()
    /**
     * Previous /proc/stat (total, idle) pair; null means the next sample only sets a baseline and
     * yields no CPU percent.
     */
    private var lastCpu: Pair<Long, Long>? = null

    private val _stats = MutableStateFlow<List<AppPowerStat>>(emptyList())
    val stats: StateFlow<List<AppPowerStat>> = _stats.asStateFlow()

    private val _live = MutableStateFlow(Live())
    val live: StateFlow<Live> = _live.asStateFlow()

    suspend fun readHistory(): List<PowerCycle> {
        // Returns cycles newest first by until; a shell failure, non-array output or JSON error
        // gives an empty list instead of throwing.
        val r = RootExecutor.execute("cat $BRAIN_HISTORY 2>/dev/null", 8_000)
        if (r !is SuResult.Ok) return emptyList()
        val s = r.stdout.trim()
        if (s.isEmpty() || !s.startsWith("[")) return emptyList()
        return runCatching {
            val arr = JSONArray(s)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val apps = mutableListOf<CycleApp>()
                val aa = o.optJSONArray("apps")
                if (aa != null) for (j in 0 until aa.length()) {
                    val ao = aa.optJSONObject(j) ?: continue
                    apps += CycleApp(ao.optString("pkg", ""), ao.optDouble("mah", 0.0), ao.optLong("fgMs", 0L), ao.optDouble("aw", 0.0))
                }
                // Missing battery levels become -1 and missing numbers 0, so a partial entry is
                // still kept; only non-object array items are dropped.
                PowerCycle(o.optLong("since", 0L), o.optLong("until", 0L), o.optInt("battStart", -1),
                    o.optInt("battEnd", -1), o.optDouble("mah", 0.0), o.optDouble("avgw", 0.0), o.optLong("sbMs", 0L), apps)
            }.sortedByDescending { it.until }
        }.getOrElse { emptyList() }
    }

    /** 读取 schedbrain 的功耗统计，并顺带刷新实时状态。 */
    suspend fun readBrain(): BrainPower? {
        // Both files come back in one root call separated by @@; $BRAIN and $LIVE are literal text
        // swapped for paths by replace, and the trailing true makes the shell exit status zero
        // even if a cat fails.
        val cmd = "cat \$BRAIN 2>/dev/null; echo '@@'; cat \$LIVE 2>/dev/null; true"
            .replace("\$BRAIN", BRAIN_POWER).replace("\$LIVE", "/data/system/schedbrain/state")
        val r = RootExecutor.execute(cmd, 8_000)
        if (r !is SuResult.Ok) return null
        val parts = r.stdout.split("@@")
        // parseLive runs before readBatteryOnce, whose own TOP lookup then overwrites fgPkg again
        // when that call succeeds, leaving it blank if nothing matched.
        parts.getOrNull(1)?.let { parseLive(it) }
        readBatteryOnce()
        val raw = parts.getOrNull(0).orEmpty().trim()
        // Live data has already been refreshed even when power.json is absent or not a JSON
        // object; only the returned value becomes null.
        if (raw.isEmpty() || !raw.startsWith("{")) return null
        return runCatching {
            val o = JSONObject(raw)
            val appsObj = o.optJSONObject("apps") ?: JSONObject()
            val apps = mutableListOf<AppPowerStat>()
            val keys = appsObj.keys()
            while (keys.hasNext()) {
                val pkg = keys.next()
                val a = appsObj.optJSONObject(pkg) ?: continue
                val ms = a.optLong("ms"); val n = a.optInt("n")
                // Entries with no time or no sample count are skipped, which also keeps the
                // divisions below away from zero.
                if (ms <= 0 || n <= 0) continue
                val sec = ms / 1000.0
                val mah = a.optDouble("mah", 0.0); val ws = a.optDouble("ws", 0.0)
                // Average watts prefer the aw field, else ws / n. CPU percent is set to 0 here.
                // The rate is mAh per foreground hour, so ms 120000 with mah 5 gives 5 / 120 *
                // 3600 = 150.
                apps += AppPowerStat(pkg, ms / 1000, n, if (a.has("aw")) a.optDouble("aw", 0.0) else ws / n, mah, 0.0, mah / sec * 3600.0)
            }
            val curve = mutableListOf<CurvePoint>()
            val ca = o.optJSONArray("curve")
            if (ca != null) for (i in 0 until ca.length()) {
                val e = ca.optJSONArray(i) ?: continue
                // Each curve entry is an array; entries with a non-positive time or a missing
                // second element are dropped, and the rest are sorted by time below.
                val ts = e.optLong(0); val pct = e.optInt(1, -1)
                if (ts > 0 && pct >= 0) curve += CurvePoint(ts, pct, e.optDouble(2, 0.0).toFloat(), e.optString(3, ""))
            }
            val sb = o.optJSONObject("sb")
            // Apps are sorted by mAh, highest first; the sb ms and lost values are reduced by
            // integer division by 1000, and an absent sb object yields zeros.
            BrainPower(apps.sortedByDescending { it.mah }, curve.sortedBy { it.ts },
                o.optInt("batt", -1), o.optLong("up", 0), o.optLong("since", 0),
                o.optDouble("avgw", 0.0), (sb?.optLong("ms", 0) ?: 0) / 1000,
                sb?.optDouble("mah", 0.0) ?: 0.0, sb?.optDouble("aw", 0.0) ?: 0.0,
                (o.optLong("lost", 0) / 1000))
        }.getOrNull()
    }

    suspend fun clearBrain(): Result<Unit> {
        // Success depends only on the root shell write to the reset path returning Ok, not on any
        // later effect of that write.
        val r = RootExecutor.execute("echo 1 > $RESET_REQ", 6_000)
        return if (r is SuResult.Ok) Result.success(Unit)
        else Result.failure(IllegalStateException((r as? SuResult.Err)?.message ?: "清空失败"))
    }

    private suspend fun readBatteryOnce() {
        val b = "/sys/class/power_supply/battery"
        val r = RootExecutor.execute(
            "B=$b; echo \"I=\$(cat \$B/current_now 2>/dev/null)\"; echo \"V=\$(cat \$B/voltage_now 2>/dev/null)\"; " +
            "echo \"S=\$(cat \$B/status 2>/dev/null)\"; echo '@@'; grep -m1 '^TOP ' /data/system/schedbrain/state 2>/dev/null | cut -d' ' -f2", 6_000)
        if (r !is SuResult.Ok) return
        val p = r.stdout.split("@@")
        var iU = 0L; var vU = 0L; var st = ""
        p.getOrNull(0)?.lineSequence()?.forEach { line ->
            when { line.startsWith("I=") -> iU = line.removePrefix("I=").trim().toLongOrNull() ?: 0
                   line.startsWith("V=") -> vU = line.removePrefix("V=").trim().toLongOrNull() ?: 0
                   line.startsWith("S=") -> st = line.removePrefix("S=").trim() }
        }
        // Values above 10000 are treated as microamps, so 450000 becomes 450 mA; voltage above
        // 100000 is treated as microvolts, so 3850000 gives 3.85 V and w = 0.45 * 3.85 = 1.73 W.
        val mA = Math.abs(iU).let { if (it > 10_000L) it / 1000L else it }
        val vV = if (vU > 100_000L) vU / 1_000_000.0 else vU.toDouble()
        val w = (mA / 1000.0) * vV
        // Any status not starting with Discharging, including an empty one from a failed read,
        // counts as charging.
        val chg = !st.startsWith("Discharging", ignoreCase = true)
        _live.value = _live.value.copy(powerW = w, currentMa = mA.toInt(), voltageV = vV,
            charging = chg, fgPkg = p.getOrNull(1)?.trim().orEmpty())
    }

    /**
     * Only fgPkg is touched, and if several TOP lines exist the last one wins.
     */
    private fun parseLive(stateText: String) {
        for (line in stateText.lineSequence()) {
            val t = line.trim()
            if (t.startsWith("TOP ")) {
                _live.value = _live.value.copy(fgPkg = t.removePrefix("TOP ").trim())
            }
        }
    }

    /**
     * Idempotent: only the first call picks the file and loads it, and until then persist and load
     * return immediately.
     */
    fun attach(ctx: Context) {
        if (store != null) return
        store = File(ctx.filesDir, "power_stats.json")
        load()
    }

    fun start() {
        if (_running.value) return
        _running.value = true
        // Clearing the baseline makes the first tick's CPU percent null, so no delta is taken
        // across the stopped period.
        lastCpu = null
        job = scope.launch { loop() }
    }

    fun stop() { _running.value = false; job?.cancel(); job = null; persist() }

    /**
     * Also writes the emptied map to disk so the cleared totals survive a restart; the Live totals
     * change on the next tick.
     */
    fun reset() { acc.clear(); lastCpu = null; _stats.value = emptyList(); persist() }

    private suspend fun loop() {
        // Exceptions from tick are swallowed so one bad sample does not stop sampling; the sleep
        // subtracts the time spent with a 200 ms floor, so a 2500 ms tick is followed by a 200 ms
        // delay.
        while (scope.isActive && _running.value) {
            val t0 = System.currentTimeMillis()
            runCatching { tick() }
            val spent = System.currentTimeMillis() - t0
            delay((INTERVAL_MS - spent).coerceAtLeast(200))
        }
    }

    private suspend fun tick() {
        val s = sample() ?: return
        var cpuPct: Float? = null
        // CPU busy share is the change in non-idle time over the change in total: prev (1000, 800)
        // and now (1200, 950) give (200 - 150) / 200 = 25%.
        s.cpuTotal?.let { (tt, ti) ->
            val prev = lastCpu
            lastCpu = Pair(tt, ti)
            if (prev != null) {
                val dt = tt - prev.first; val di = ti - prev.second
                if (dt > 0) cpuPct = ((dt - di).toFloat() / dt.toFloat() * 100f).coerceIn(0f, 100f)
            }
        }
        // Totals are taken before this sample is added, so Live lags stats by one sample.
        val totSec = acc.values.sumOf { it.fgMs } / 1000
        val totMah = acc.values.sumOf { it.mah }
        _live.value = Live(s.powerW, s.currentMa, s.voltageV, s.charging, s.fgPkg,
            cpuPct ?: 0f, totSec, totMah)
        // Only discharging samples with a known foreground app and more than 0.05 W are credited,
        // while the Live update above still happens.
        if (s.fgPkg.isBlank() || s.charging || s.powerW <= 0.05) return
        val a = acc.getOrPut(s.fgPkg) { Accum() }
        a.fgMs += INTERVAL_MS; a.samples += 1
        a.powerSum += s.powerW
        a.energyWs += s.powerW * (INTERVAL_MS / 1000.0)
        // Charge per sample is mA times seconds over 3600, so 600 mA for 2 s adds 0.333 mAh.
        a.mah += s.currentMa * (INTERVAL_MS / 1000.0) / 3600.0
        // When CPU percent is unknown, nothing is added to cpuWeighted but fgMs still grows, which
        // lowers that app's average CPU.
        cpuPct?.let { a.cpuWeighted += it * (INTERVAL_MS / 1000.0) }
        _stats.value = buildStats()
        // Persists on this app's 1st, 16th, 31st and later samples at the same spacing, rather
        // than on every tick.
        if (a.samples % 15 == 1) persist()
    }

    private var store: File? = null

    /**
     * Write errors are ignored; the file holds version 1, savedAt and an apps object mirroring the
     * Accum fields, which load reads back.
     */
    private fun persist() {
        val f = store ?: return
        runCatching {
            val apps = JSONObject()
            acc.forEach { (pkg, a) ->
                apps.put(pkg, JSONObject().apply {
                    put("fgMs", a.fgMs); put("samples", a.samples)
                    put("energyWs", a.energyWs); put("mah", a.mah)
                    put("cpuWeighted", a.cpuWeighted); put("powerSum", a.powerSum)
                })
            }
            f.writeText(JSONObject().apply {
                put("version", 1); put("savedAt", System.currentTimeMillis()); put("apps", apps)
            }.toString())
        }
    }

    private fun load() {
        val f = store ?: return
        if (!f.exists()) return
        runCatching {
            // This return leaves load entirely and keeps acc untouched when no apps object exists;
            // otherwise the saved totals replace the in-memory ones.
            val apps = JSONObject(f.readText()).optJSONObject("apps") ?: return
            acc.clear()
            val it = apps.keys()
            while (it.hasNext()) {
                val pkg = it.next()
                val o = apps.optJSONObject(pkg) ?: continue
                acc[pkg] = Accum(o.optLong("fgMs"), o.optInt("samples"), o.optDouble("energyWs", 0.0),
                    o.optDouble("mah", 0.0), o.optDouble("cpuWeighted", 0.0), o.optDouble("powerSum", 0.0))
            }
            _stats.value = buildStats()
        }
    }

    private fun buildStats(): List<AppPowerStat> = acc.map { (pkg, a) ->
        val sec = (a.fgMs / 1000.0).coerceAtLeast(0.001)
        AppPowerStat(pkg, a.fgMs / 1000, a.samples,
            if (a.samples > 0) a.powerSum / a.samples else 0.0,   // 平均功耗(W)
            a.mah,                                                  // 累计耗电(mAh)
            if (a.fgMs > 0) a.cpuWeighted / sec else 0.0,           // 前台平均CPU%
            a.mah / sec * 3600.0,                                   // 折算mAh/小时
        )
    }.sortedByDescending { it.mah }
}

/**
 * One parsed reading from sample; cpuTotal is the (total, idle) tick pair, or null when the
 * /proc/stat line was unusable.
 */
private data class RawSample(
    val currentMa: Int,
    val voltageV: Double,
    val powerW: Double,
    val charging: Boolean,
    val fgPkg: String,
    val cpuTotal: Pair<Long, Long>?,
)

/** 一次采样：电池电流/电压/状态 @@ 前台包名 @@ /proc/stat 总时间与空闲时间。 */
private suspend fun PowerStats.sample(): RawSample? {
    val state = "/data/system/schedbrain/state"
    /**
     * Falls back to the focused window from dumpsys when the state file is missing, keeping the
     * text between the u<digits> user token and the slash. The awk sums /proc/stat fields user
     * through steal as total and idle plus iowait as idle.
     */
    val cmd = "B=/sys/class/power_supply/battery; " +
        "echo \"I=\$(cat \$B/current_now 2>/dev/null)\"; " +
        "echo \"V=\$(cat \$B/voltage_now 2>/dev/null)\"; " +
        "echo \"S=\$(cat \$B/status 2>/dev/null)\"; " +
        "echo '@@'; " +
        "if [ -f $state ]; then grep -m1 '^TOP ' $state | cut -d' ' -f2; " +
        "else dumpsys window 2>/dev/null | grep -m1 mCurrentFocus | sed -n 's/.*u[0-9][0-9]* \\([^ /]*\\)\\/.*/\\1/p'; fi; " +
        "echo '@@'; " +
        "head -1 /proc/stat | awk '{t=0; for(i=2;i<=9;i++) t+=\$i; print t, \$5+\$6}'"
    val result = RootExecutor.execute(cmd, 8000L)
    if (result !is SuResult.Ok) return null
    val parts = result.stdout.split("@@")

    var currentMa = 0
    var voltRaw = 0L
    var status = ""
    for (line in (parts.getOrNull(0) ?: "").lineSequence()) {
        when {
            line.startsWith("I=") -> currentMa = line.removePrefix("I=").trim().toLongOrNull()?.toInt() ?: 0
            line.startsWith("V=") -> voltRaw = line.removePrefix("V=").trim().toLongOrNull() ?: 0L
            line.startsWith("S=") -> status = line.removePrefix("S=").trim()
        }
    }
    /**
     * A zero or unreadable current or voltage drops the whole sample, so that tick neither updates
     * Live nor accumulates.
     */
    if (currentMa == 0 || voltRaw == 0L) return null
    // 电流按 µA 上报时换算为 mA
    if (currentMa > 10000 || currentMa < -10000) currentMa /= 1000
    // 电压按 µV 上报时换算为 V
    val volts = if (voltRaw > 100000L) voltRaw / 1E6 else voltRaw.toDouble()
    /**
     * Only an exact, case-insensitive Discharging counts as discharging; Full, Not charging or an
     * empty status count as charging and are therefore not accumulated.
     */
    val charging = !status.equals("Discharging", ignoreCase = true)

    // 前台包名：第一行含 '.' 且不含空格的内容
    val top = (parts.getOrNull(1) ?: "").lineSequence()
        .map { it.trim() }
        .firstOrNull { it.contains('.') && !it.contains(' ') } ?: ""

    // CPU 总时间 / 空闲时间，总时间无效时为 null
    val cpu = Regex("\\s+").split((parts.getOrNull(2) ?: "").trim())
        .takeIf { it.size >= 2 }
        ?.let { (it[0].toLongOrNull() ?: 0L) to (it[1].toLongOrNull() ?: 0L) }
        ?.takeIf { it.first > 0L }

    /**
     * Power uses the absolute current, so its sign does not matter: -1800000 µA becomes -1800 mA,
     * and then 1.8 A * 3.9 V = 7.02 W.
     */
    return RawSample(abs(currentMa), volts, abs(currentMa) / 1000.0 * volts, charging, top, cpu)
}
