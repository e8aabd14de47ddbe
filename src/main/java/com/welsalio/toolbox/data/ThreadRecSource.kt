/*
 * Lists, analyzes and deletes JSONL recording files in a fixed device directory by running shell
 * commands through RootExecutor and parsing their stdout. list runs one shell loop that prints a
 * marker, a size, and the first and last line of each file, then folds that stream into Record
 * values. analyze reads a whole file and folds its per-sample thread rows into ThreadStat values
 * and a CPU timeline. A non-Ok shell result becomes an empty list, null or false.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import org.json.JSONObject
import kotlin.math.roundToInt

/** Reads thread recorder records from /data/thread_recorder/records/ via root. */
object ThreadRecSource {

    /**
     * bytes comes from stat in list but from the length of the read text in analyze; samples and
     * durSec come from the summary line when one exists.
     */
    data class Record(
        val path: String,        // absolute path on device
        val name: String,        // file name
        val pkg: String,
        val label: String,
        val intervalMs: Long,
        val samples: Int,
        val durSec: Int,
        val bytes: Long,
    )

    /** Aggregated stats for one thread name across all seconds. */
    data class ThreadStat(
        val name: String,
        val avgPct: Float,        // avg cpu% summed per second, averaged over recording
        val peakPct: Float,
        val mainCore: Int,        // most-frequent core observed; -1 if unknown
        val coreHits: Map<Int, Int>,
        val migrations: Long,
        val runMs: Double,
        val waitMs: Double,
        val present: Int,         // samples this thread appeared in
    )

    /**
     * peakAt is taken only from the summary's peak_t and is 0 without a summary.
     */
    data class Analysis(
        val record: Record,
        val avgCpu: Float,
        val peakCpu: Float,
        val peakAt: Int,
        val threads: List<ThreadStat>,    // sorted by peakPct desc
        val timeline: List<Pair<Float, Float>>, // (t, totalCpu%)
        val error: String? = null,
    )

    /** List records in the output dir via a single su shell call. */
    suspend fun list(): List<Record> {
        /**
         * For each file the shell prints "FILE:<path>", a size line, the first line and the last
         * line; a missing directory exits with no output. A one-line file prints that line twice,
         * so it serves as both meta and summary.
         */
        val cmd = "d='/data/thread_recorder/records'; " +
            "[ -d \"\$d\" ] || exit 0; " +
            "for f in \"\$d\"/*.jsonl; do [ -f \"\$f\" ] || continue; " +
            "echo \"FILE:\$f\"; stat -c %s \"\$f\" 2>/dev/null; " +
            "head -1 \"\$f\"; tail -1 \"\$f\"; done"
        val res = RootExecutor.execute(cmd, timeoutMs = 12_000L)
        if (res !is SuResult.Ok) return emptyList()
        val out = res.stdout
        val result = mutableListOf<Record>()
        var curPath: String? = null
        var curBytes = 0L
        var curMeta: JSONObject? = null
        /**
         * Each FILE: marker starts a new parse state; the first JSON line after it becomes meta,
         * and the second completes the Record.
         */
        for (line in out.lineSequence()) {
            val l = line.trim()
            when {
                l.startsWith("FILE:") -> {
                    curPath = l.removePrefix("FILE:")
                    // Reset so a size or meta left from a previous file that never completed
                    // cannot attach to this one.
                    curBytes = 0
                    curMeta = null
                }
                curPath != null -> {
                    when {
                        l.startsWith("{") -> {
                            // A line that fails to parse is skipped, so a file whose last line is
                            // not valid JSON yields no Record.
                            val obj = runCatching { JSONObject(l) }.getOrNull() ?: continue
                            if (curMeta == null) curMeta = obj  // first line = meta
                            else {
                                // last line may be summary
                                result.add(buildRecord(curPath, curMeta, obj, curBytes))
                                // Clearing curPath ignores further lines until the next FILE:
                                // marker.
                                curPath = null
                                curMeta = null
                            }
                        }
                        // Only the stat output is a bare number, so it is taken as the size.
                        l.toLongOrNull() != null -> curBytes = l.toLong()
                    }
                }
            }
        }
        /**
         * Sorted by file name text, descending.
         */
        return result.sortedByDescending { it.name }
    }

    private fun buildRecord(
        path: String, meta: JSONObject, summary: JSONObject, bytes: Long,
    ): Record {
        val name = path.substringAfterLast('/')
        val pkg = meta.optString("pkg")
        val label = meta.optString("label")
        // optInt and optString give 0 or "" when a key is missing; the interval defaults to 1000.
        val interval = meta.optLong("interval_ms", 1000L)
        val samples = summary.optInt("samples")
        val durSec = summary.optInt("dur_s")
        return Record(path, name, pkg, label, interval, samples, durSec, bytes)
    }

    /** Parse a single JSONL record on-device via su cat. Returns the analysis snapshot. */
    suspend fun analyze(path: String): Analysis? {
        // Read whole file; single quotes inside the path are escaped for the shell.
        val quoted = path.replace("'", "'\\''")
        // Single quotes are escaped for the shell, so a'b is sent as 'a'\''b'.
        val res = RootExecutor.execute("cat '$quoted' 2>/dev/null", timeoutMs = 15_000L)
        if (res !is SuResult.Ok) return null
        val raw = res.stdout
        if (raw.isBlank()) return null

        var meta: JSONObject? = null
        var summary: JSONObject? = null
        // Aggregate per-thread state across samples
        data class Acc(
            var sumPct: Float = 0f,
            var peakPct: Float = 0f,
            var samples: Int = 0,
            // For counts: HashMap<Int,Int> serves as histogram.
            val coreCounts: HashMap<Int, Int> = HashMap(),
            var dMig: Long = 0,
            var dRun: Double = 0.0,
            var dWait: Double = 0.0,
        )
        // Keyed by thread name, so threads sharing a name across samples merge into one entry.
        val accs = HashMap<String, Acc>()
        val ordered = mutableListOf<Pair<Float, Float>>()

        for (line in raw.lineSequence()) {
            val l = line.trim()
            if (!l.startsWith("{")) continue
            val obj = runCatching { JSONObject(l) }.getOrNull() ?: continue
            when {
                // The order of checks matters: a line with both pkg and th counts as meta, and
                // only the first meta line is kept.
                obj.optString("kind") == "summary" -> summary = obj
                obj.optString("kind") == "meta" || obj.has("pkg") -> if (meta == null) meta = obj
                obj.has("th") -> {
                    val t = obj.optDouble("t", 0.0).toFloat()
                    val cpu = obj.optDouble("cpu", 0.0).toFloat()
                    // The point is added before th is checked as an array, so a malformed sample
                    // still appears in the timeline.
                    ordered.add(t to cpu)
                    val ths = obj.optJSONArray("th") ?: continue
                    // Per-sample totals per thread name
                    val observed = HashMap<String, FloatArray>()
                    for (i in 0 until ths.length()) {
                        // Each row is [name, core, pct]; missing fields become "", -1 and 0.
                        val row = ths.optJSONArray(i) ?: continue
                        val name = row.optString(0)
                        val core = row.optInt(1, -1)
                        val pct = row.optDouble(2, 0.0).toFloat()
                        // Index 0 sums pct across rows with the same name. Index 1 holds the last
                        // non-negative core seen, -1 while none is.
                        val f = observed.getOrPut(name) { floatArrayOf(0f, -1f) }
                        // Rows ["a",2,10] and ["a",-1,5] give f = [15, 2].
                        f[0] += pct   // sum per name within this sample (duplicate names merge)
                        if (core >= 0) f[1] = core.toFloat()
                    }
                    for ((name, vals) in observed) {
                        val pct = vals[0]
                        val core = vals[1].toInt()
                        val acc = accs.getOrPut(name) { Acc() }
                        acc.sumPct += pct
                        // The peak is taken over per-sample merged totals, not over single rows.
                        acc.peakPct = maxOf(acc.peakPct, pct)
                        acc.samples++
                        if (core >= 0) acc.coreCounts.compute(core) { _, c -> (c ?: 0) + 1 }
                    }
                }
            }
        }
        // Migrations, run and wait times are not aggregated here and stay 0.

        val m = meta ?: return null
        val rec = Record(
            path = path,
            name = path.substringAfterLast('/'),
            pkg = m.optString("pkg"),
            label = m.optString("label"),
            intervalMs = m.optLong("interval_ms", 1000L),
            samples = summary?.optInt("samples") ?: ordered.size,
            durSec = summary?.optInt("dur_s") ?: ordered.size,
            bytes = raw.length.toLong(),
        )
        // n is at least 1 to avoid division by zero, and it counts every sample, not just those
        // the thread appears in. A thread at 50% in 2 of 10 samples gets avgPct 10.
        val n = maxOf(1, ordered.size)
        val threads = accs.map { (name, a) ->
            val main = a.coreCounts.maxByOrNull { it.value }?.key ?: -1
            ThreadStat(
                name = name,
                avgPct = a.sumPct / n,
                peakPct = a.peakPct,
                mainCore = main,
                coreHits = a.coreCounts,
                migrations = a.dMig,
                runMs = a.dRun.roundToInt().toDouble(),
                waitMs = a.dWait.roundToInt().toDouble(),
                present = a.samples,
            )
        }.sortedByDescending { it.peakPct }

        // Summary values win; a summary without avg_cpu or peak_cpu gives 0 rather than the value
        // computed from the timeline.
        return Analysis(
            record = rec,
            avgCpu = summary?.optDouble("avg_cpu", 0.0)?.toFloat()
                ?: if (ordered.isEmpty()) 0f else ordered.map { it.second }.average().toFloat(),
            peakCpu = summary?.optDouble("peak_cpu", 0.0)?.toFloat()
                ?: ordered.maxOfOrNull { it.second } ?: 0f,
            peakAt = summary?.optInt("peak_t", 0) ?: 0,
            threads = threads,
            timeline = ordered,
        )
    }

    suspend fun delete(path: String): Boolean {
        val quoted = path.replace("'", "'\\''")
        val r = RootExecutor.execute("rm -f '$quoted'")
        // rm -f succeeds on a missing file, so this is also true when nothing was deleted.
        return r is SuResult.Ok
    }
}
