/*
 * Samples the CPU use of each thread of a target app at intervals and saves the time series as a
 * JSON Lines file through root shell commands. start launches runRecording on an IO coroutine
 * scope, which works in this order: it resolves the package, falling back to the foreground app;
 * waits for the process; then loops over ThreadOverlaySampler samples and finally appends a
 * summary line and writes the file under DIR. The shared vars job, stopRequested and progress
 * carry state between callers and the coroutine: callers poll snapshot() and signal stop() by flag
 * only.
 */
package com.welsalio.toolbox.data

import android.content.Context
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import com.welsalio.toolbox.ui.overlay.ThreadRecordService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 线程录制工具：周期性采样目标应用各线程的 CPU 占用，
 * 把时间序列落盘为 JSON Lines 文件。
 */
@Suppress("ComplexMethod", "LongMethod", "TooGenericExceptionCaught")
object ThreadRecorder {

    const val DIR = "/data/thread_recorder/records"

    /**
     * A blank pkg triggers foreground detection, and a blank label falls back to the package.
     * intervalMs is a pause after each sample, not a fixed period. topN plus names.size caps the
     * threads kept per sample.
     */
    data class Config(
        val pkg: String,
        val label: String,
        val intervalMs: Long = 1000L,
        val durationSec: Int = 300,
        val topN: Int = 16,
        val names: List<String> = emptyList(),
    )

    /**
     * Each update builds a new instance with copy. When running is false and message is set, the
     * recording has ended, been cancelled or failed.
     */
    data class Progress(
        val running: Boolean = false,
        val pkg: String = "",
        val label: String = "",
        val elapsedSec: Int = 0,
        val samples: Int = 0,
        val threadsTotal: Int = 0,
        val tracked: Int = 0,
        val appCpu: Float = 0f,
        val message: String? = null,
    )

    /**
     * With SupervisorJob, a failed recording does not cancel the scope, so later start calls can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var job: Job? = null
    /**
     * The coroutine polls this flag only at its loop checks, so a stop takes effect after the
     * current sample, interval or 2 s wait.
     */
    private var stopRequested = false
    private var progress = Progress()
    private var appCtx: Context? = null

    fun snapshot(): Progress = progress

    fun isRunning(): Boolean = job?.isActive == true

    fun start(cfg: Config, ctx: Context? = null) {
        // A start call made while a recording is active is dropped, config included.
        if (isRunning()) return
        // Only the application context is kept, for the finally block below. With a null ctx the
        // service is never stopped from here.
        appCtx = ctx?.applicationContext
        stopRequested = false
        progress = Progress(running = true, pkg = cfg.pkg, label = cfg.label, message = "准备中…")
        job = scope.launch {
            try {
                runRecording(cfg)
            } finally {
                // Runs on every exit path of runRecording, early returns included. Any error from
                // stopping the service is swallowed.
                appCtx?.let { c -> runCatching { ThreadRecordService.stop(c) } }
            }
        }
    }

    /**
     * Does not cancel the job. Once sampling has begun, a stop still leads to a summary line and a
     * saved file.
     */
    fun stop() {
        stopRequested = true
    }

    private fun cores(): Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)

    /**
     * Rounds to one decimal, e.g. 12.345 → 123.45 → 123 → 12.3.
     */
    private fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0

    // ---- 子进程检测 ----

    private suspend fun hasProcess(pkg: String): Boolean {
        // 包名放在单引号里传给 shell，先转义其中的单引号
        val quoted = pkg.replace("'", "'\\''")
        // Matches an ARGS first field equal to the package or followed by ':'. So "com.a" matches
        // "com.a" and "com.a:remote" but not "com.ab".
        val cmd = "ps -A -o ARGS 2>/dev/null | awk -v p='$quoted' 'index(\$1,p)==1 && " +
            "(length(\$1)==length(p) || substr(\$1,length(p)+1,1)==\":\")' | head -1"
        // A failed root command counts as the process being absent.
        val out = when (val r = RootExecutor.execute(cmd, 5000L)) {
            is SuResult.Ok -> r.stdout.trim()
            is SuResult.Err -> ""
        }
        return out.isNotEmpty()
    }

    private suspend fun foregroundPkg(): String? {
        // Takes the text between "u<digits> " and the next '/' in the first mCurrentFocus line.
        // For "… u0 com.x.y/com.x.y.Main}" this gives "com.x.y".
        val cmd =
            "dumpsys window 2>/dev/null | grep -m1 mCurrentFocus | " +
                "sed -n 's/.*u[0-9][0-9]* \\([^\\/]*\\)\\/.*/\\1/p'"
        val out = when (val r = RootExecutor.execute(cmd, 6000L)) {
            is SuResult.Ok -> r.stdout.trim()
            is SuResult.Err -> ""
        }
        val pkg = out.lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        // Output without a dot, or with a space, is rejected as null.
        return pkg.takeIf { it.contains('.') && ' ' !in it }
    }

    private suspend fun runRecording(input: Config) {
        val t0 = System.currentTimeMillis()
        var cfg = input

        if (cfg.pkg.isBlank()) {
            val detected = foregroundPkg()
            if (detected == null) {
                progress = progress.copy(running = false, message = "取不到前台应用，请手动填写包名")
                return
            }
            cfg = cfg.copy(pkg = detected, label = cfg.label.ifBlank { detected })
        }

        // 元信息首行
        val jsonl = ArrayList<String>(cfg.durationSec + 2)
        // The meta line comes first. The list is presized for one sample per second plus the meta
        // and summary lines.
        jsonl += JSONObject()
            .put("ver", 1)
            .put("kind", "meta")
            .put("pkg", cfg.pkg)
            .put("label", cfg.label)
            .put("interval_ms", cfg.intervalMs)
            .put("duration_s", cfg.durationSec)
            .put("top_n", cfg.topN)
            .put("names", JSONArray(cfg.names))
            .put("ts", t0)
            .toString()

        // 等待目标启动（最多 90 秒）
        var waited = 0L
        // Polls every 2 s. waited reaches 90000 after 45 sleeps and the loop breaks, and the check
        // just after the loop then decides whether recording starts.
        while (!hasProcess(cfg.pkg)) {
            progress = progress.copy(
                running = true,
                pkg = cfg.pkg,
                label = cfg.label,
                message = "等待「${cfg.label}」启动…（请切到该应用，最多 90 秒）",
            )
            delay(2000)
            waited += 2000
            if (stopRequested) {
                progress = progress.copy(running = false, message = "已取消")
                return
            }
            if (waited >= 90_000) break
        }
        // 最终再确认一次进程是否存在
        if (!hasProcess(cfg.pkg)) {
            progress = progress.copy(
                running = false,
                pkg = cfg.pkg,
                label = cfg.label,
                message = "「${cfg.label}」一直没有启动，录制未开始",
            )
            return
        }

        // From here t0 still marks the call time, so time spent waiting counts toward durationSec
        // and into every "t".
        val sampler = ThreadOverlaySampler(cores(), cfg.pkg)
        var sumCpu = 0.0
        var peakCpu = 0f
        var peakT = 0
        var samples = 0
        var threadsTotal = 0
        var lastSaved = 0
        var sampled = false

        while (true) {
            if (stopRequested) break
            val elapsed = ((System.currentTimeMillis() - t0) / 1000L).toInt()
            // 至少采一次样
            if (sampled && elapsed >= cfg.durationSec) break

            val s = sampler.sample()
            // A root failure ends the run without saving. Lines gathered so far survive only in
            // the last temp file.
            if (!s.rootOk) {
                progress = progress.copy(running = false, message = "读取失败：${s.error ?: "未知错误"}")
                return
            }
            threadsTotal = s.threadCount

            // Top-N + 定向命中线程（去重，同 tid 合并）
            val picked = LinkedHashMap<Int, OverlayThread>()
            // Threads named by config go in first, by exact or case-insensitive substring match,
            // so they are kept whatever their CPU use.
            if (cfg.names.isNotEmpty()) {
                s.threads.forEach { t ->
                    if (cfg.names.any { name -> t.name == name || t.name.contains(name, ignoreCase = true) }) {
                        picked[t.tid] = t
                    }
                }
            }
            // Fills up to topN + names.size entries by descending percent. A tid already present
            // is overwritten in its first position. E.g. topN 16, names 2, 3 named hits → 15 more
            // added, 18 total.
            s.threads.sortedByDescending { it.percent }.forEach { t ->
                if (picked.size < cfg.topN + cfg.names.size) picked[t.tid] = t
            }

            val thArray = JSONArray()
            picked.values.forEach { t ->
                thArray.put(JSONArray().put(t.name).put(t.cpu).put(round1(t.percent.toDouble())))
            }

            // Total app CPU sums every sampled thread, not just the picked ones.
            val appCpu = s.threads.sumOf { it.percent.toDouble() }.toFloat()
            samples++
            val rec = JSONObject()
                .put("t", round1((System.currentTimeMillis() - t0) / 1000.0))
                .put("cpu", round1(appCpu.toDouble()))
                .put("n", s.threadCount)
                .put("a", thArray.length())
                .put("th", thArray)
                .toString()
            jsonl += rec
            sumCpu += appCpu
            if (appCpu > peakCpu) {
                peakCpu = appCpu
                // Peak time is the whole-second elapsed value from the start of this iteration.
                peakT = elapsed
            }

            progress = progress.copy(
                running = true,
                elapsedSec = elapsed,
                samples = samples,
                threadsTotal = s.threadCount,
                tracked = picked.size,
                appCpu = appCpu,
                message = null,
            )

            // 每 10 个样本临时落盘
            if (samples - lastSaved >= 10) {
                // Rewrites the whole list to the temp file every 10 samples. Write errors are
                // ignored.
                runCatching {
                    val tmp = tmpFile()
                    tmp.writeText(jsonl.joinToString("\n", postfix = "\n"))
                }
                lastSaved = samples
            }

            // 到时长后不再采，直接进入落盘；否则按节奏等待（保证每次间隔至少 intervalMs）。
            val nowElapsed = ((System.currentTimeMillis() - t0) / 1000L).toInt()
            sampled = true
            // Checking after the sample avoids sleeping past the duration. The actual period is
            // sampling time plus intervalMs.
            if (nowElapsed >= cfg.durationSec) break
            delay(cfg.intervalMs)
        }

        // 汇总行
        val dur = ((System.currentTimeMillis() - t0) / 1000L).toInt()
        // "tracked" takes the picked count from the last progress update, not a total across
        // samples.
        jsonl += JSONObject()
            .put("kind", "summary")
            .put("samples", samples)
            .put("dur_s", dur)
            .put("avg_cpu", if (samples > 0) round1(sumCpu / samples) else 0.0)
            .put("peak_cpu", round1(peakCpu.toDouble()))
            .put("peak_t", peakT)
            .put("tracked", progress.tracked)
            .put("threads_total", threadsTotal)
            .toString()

        val text = jsonl.joinToString("\n", postfix = "\n")
        // Uses the last package segment, e.g. "com.example.app" → "app_<stamp>.jsonl".
        val base = cfg.pkg.substringAfterLast('.')
        val fileName = "${base}_${stamp(t0)}.jsonl"
        val path = "$DIR/$fileName"

        val ok = withContext(Dispatchers.IO) {
            // The mkdir result is ignored, so ok reflects only the file write.
            RootExecutor.execute("mkdir -p '$DIR'")
            RootExecutor.writeFile(path, text) is SuResult.Ok
        }
        // The temp file is removed whether or not saving succeeded.
        runCatching { tmpFile().delete() }

        progress = progress.copy(
            running = false,
            elapsedSec = dur,
            samples = samples,
            threadsTotal = threadsTotal,
            tracked = progress.tracked,
            message = if (ok) "已保存：$fileName（$samples 个样本）" else "保存失败",
        )
    }

    /**
     * Formats in the default time zone. Locale.US keeps the digits ASCII.
     */
    private fun stamp(ts: Long): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(ts))

    /**
     * The name is fixed, so every recording overwrites the same temp file.
     */
    private fun tmpFile(): File = File(System.getProperty("java.io.tmpdir"), "thread_rec_tmp.jsonl")

    private fun Job?.cancelQuietly(job: Job?) {
        job?.cancel()
    }
}
