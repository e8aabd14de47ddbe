/*
 * Reads a root-installed frame-rate recorder module through RootExecutor shell commands and turns
 * its JSON and JSONL output into model objects wrapped in ModuleState. readAll checks the module
 * directory and then runs readStatus and readRecords concurrently. readRecords prints a FILE:
 * marker plus the first and last line of each record file, and parseRecords and buildRecord turn
 * that output into a list. readReport reads one whole file, and parseReport builds samples from it
 * on Dispatchers.Default. Exceptions thrown inside parseRecords and parseReport come back as
 * ModuleState.Error instead of propagating.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.FpsRecState
import com.welsalio.toolbox.data.model.FpsRecStatus
import com.welsalio.toolbox.data.model.FpsRecord
import com.welsalio.toolbox.data.model.FpsReport
import com.welsalio.toolbox.data.model.FpsSample
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 读取帧率记录器模块：状态 / 记录列表 / 报告。 */
object FpsRecSource {

    private const val MOD = "/data/adb/modules/fps_recorder"
    private const val STATUS = "$MOD/webroot/status.json"
    /**
     * Record files here are named start-epoch_package.jsonl, and buildRecord and parseReport both
     * parse that pattern back out.
     */
    private const val REC_DIR = "/data/fps_recorder/records"

    /**
     * When the module is missing, the same Missing value fills both halves of the state, and no
     * status or record read is attempted.
     */
    suspend fun readAll(): FpsRecState = coroutineScope {
        if (!RootExecutor.fileExists("$MOD/")) {
            val e = ModuleState.Missing("模块未安装")
            return@coroutineScope FpsRecState(e, e)
        }
        // Both reads start before either is awaited, so they run concurrently inside
        // coroutineScope, and a failure in one cancels the other.
        val s = async { readStatus() }
        val r = async { readRecords() }
        FpsRecState(s.await(), r.await())
    }

    suspend fun readStatus(): ModuleState<FpsRecStatus> =
        readJson(STATUS) { raw ->
            val o = JSONObject(raw)
            // Sentinel defaults turn absent or invalid fields into null: an empty mode or pkg, a
            // non-finite fps, and a negative samples or start_epoch all become null. For example,
            // a missing "samples" reads as -1 and becomes null.
            FpsRecStatus(
                recording = o.optBoolCompat("recording"),
                mode = o.optString("mode").ifEmpty { null },
                pkg = o.optString("pkg").ifEmpty { null },
                fps = o.optDouble("fps", Double.NaN).takeIf { it.isFinite() },
                samples = o.optInt("samples", -1).takeIf { it >= 0 },
                startEpoch = o.optLong("start_epoch", -1L).takeIf { it >= 0 },
            )
        }

    /** 每个 jsonl 取首（meta）+ 末（summary）各一行 → 列表。 */
    suspend fun readRecords(): ModuleState<List<FpsRecord>> = coroutineScope {
        // The check is repeated here because readRecords can be called on its own, not only
        // through readAll.
        if (!RootExecutor.fileExists("$MOD/")) return@coroutineScope ModuleState.Missing("模块未安装")
        // The [ -f ] guard skips the unexpanded pattern when no file matches. For a one-line file,
        // head and tail print the same line, so meta and summary are identical.
        val r = RootExecutor.execute(
            "for f in $REC_DIR/*.jsonl; do [ -f \"\$f\" ] || continue; " +
                "echo \"FILE:\$f\"; head -1 \"\$f\"; tail -1 \"\$f\"; echo; done",
        )
        when (r) {
            is SuResult.Ok -> parseRecords(r.stdout)
            is SuResult.Err -> ModuleState.Error(r.message)
        }
    }

    /**
     * This is a line state machine. A FILE: line starts a record, the first non-blank line after
     * it is meta, and the next one completes the record and clears file, so later lines are
     * ignored until the next marker. For example, FILE:/r/1700_a.jsonl, then {meta}, then {sum}
     * gives one record.
     */
    private fun parseRecords(out: String): ModuleState<List<FpsRecord>> = runCatching {
        val list = mutableListOf<FpsRecord>()
        var file: String? = null
        var meta: String? = null
        out.lineSequence().forEach { line ->
            when {
                line.startsWith("FILE:") -> {
                    file = line.removePrefix("FILE:"); meta = null
                }
                file != null && line.isNotBlank() -> {
                    if (meta == null) meta = line
                    else { list += buildRecord(file!!, meta!!, line); file = null }
                }
            }
        }
        // 输出末尾只有 meta 行时，以 meta 兼作 summary
        if (file != null && meta != null) list += buildRecord(file!!, meta!!, meta!!)
        list
    }.fold({ ModuleState.Ready(it) }, { ModuleState.Error("记录解析失败") })

    /**
     * Unparseable meta or summary JSON becomes null, so the record still builds, with zero or null
     * fields, instead of failing.
     */
    private fun buildRecord(file: String, meta: String, summary: String): FpsRecord {
        val m = runCatching { JSONObject(meta) }.getOrNull()
        val s = runCatching { JSONObject(summary) }.getOrNull()
        val name = file.substringAfterLast('/') // 1700000000_com.pkg.jsonl
        // The start comes from the numeric filename prefix first, then from meta "start", then 0.
        // For 1700000000_com.pkg.jsonl, start is 1700000000 and pkg is com.pkg.
        val start = name.substringBefore('_').toLongOrNull()
            ?: (m?.optLong("start", 0L) ?: 0L)
        // With no '_' in the name, substringAfter returns the whole name, so "abc.jsonl" gives pkg
        // "abc". Meta pkg is used only when nothing follows '_'.
        val pkg = name.substringAfter('_').removeSuffix(".jsonl").ifBlank {
            m?.optString("pkg") ?: ""
        }
        return FpsRecord(
            file = file,
            epoch = start,
            pkg = pkg,
            durationSec = s?.optInt("duration", 0) ?: 0,
            samples = s?.optInt("samples", 0) ?: 0,
            avgFps = s?.optDouble("avg_fps", Double.NaN)?.takeIf { it.isFinite() },
            maxFps = s?.optDouble("max_fps", Double.NaN)?.takeIf { it.isFinite() },
            minFps = s?.optDouble("min_fps", Double.NaN)?.takeIf { it.isFinite() },
            avgTempC = s?.optDouble("avg_temp_c", Double.NaN)?.takeIf { it.isFinite() },
            maxTempC = s?.optDouble("max_temp_c", Double.NaN)?.takeIf { it.isFinite() },
            energyWh = s?.optDouble("energy_wh", Double.NaN)?.takeIf { it.isFinite() },
        )
    }

    /** 加载单个 jsonl → 拼 FpsReport（逐行；行多时放 Default）。 */
    suspend fun readReport(file: String): ModuleState<FpsReport> {
        // 单引号包裹并转义路径，避免 shell 展开
        val r = RootExecutor.execute("cat '" + file.replace("'", "'\\''") + "'")
        // Parsing runs on Dispatchers.Default so a long file is not parsed on the caller's
        // dispatcher.
        return when (r) {
            is SuResult.Ok -> withContext(Dispatchers.Default) { parseReport(r.stdout, file) }
            is SuResult.Err -> ModuleState.Error(r.message)
        }
    }

    private fun parseReport(out: String, file: String): ModuleState<FpsReport> = runCatching {
        var pkg = ""; var start = 0L
        val samples = mutableListOf<FpsSample>()
        var summary: JSONObject? = null
        var t0 = 0.0
        out.lineSequence().forEach { line ->
            if (line.isBlank()) return@forEach
            // Lines that are not valid JSON are skipped silently. Any type other than meta or
            // summary, including a missing type, is treated as a sample.
            val o = runCatching { JSONObject(line) }.getOrNull() ?: return@forEach
            when (o.optString("type")) {
                "meta" -> { pkg = o.optString("pkg"); start = o.optLong("start", 0L) }
                "summary" -> summary = o
                else -> {
                    val t = o.optDouble("t", 0.0)
                    // The first sample's t becomes the zero point. With t values 100.5 and 101.5,
                    // relSec is 0.0 and then 1.0.
                    if (samples.isEmpty()) t0 = t
                    // Non-positive freq entries and non-finite cpu_load entries are dropped, so
                    // list positions can differ from the source arrays.
                    samples += FpsSample(
                        relSec = t - t0,
                        fps = o.optDouble("fps", 0.0),
                        freq = o.optJSONArray("freq")?.let { a ->
                            (0 until a.length()).mapNotNull { a.optLong(it).takeIf { v -> v > 0 } }
                        } ?: emptyList(),
                        cpuLoad = o.optJSONArray("cpu_load")?.let { a ->
                            (0 until a.length()).mapNotNull { a.optDouble(it, Double.NaN).takeIf { v -> v.isFinite() } }
                        } ?: emptyList(),
                        gpuFreq = o.optLong("gpu_freq", 0L),
                        gpuLoad = o.optDouble("gpu_load", 0.0),
                        tempC = o.optDouble("temp_c", Double.NaN).takeIf { it.isFinite() },
                        tempBatC = o.optDouble("temp_bat_c", Double.NaN).takeIf { it.isFinite() },
                        curMa = o.optDouble("cur_ma", 0.0),
                        powW = o.optDouble("pow_w", 0.0),
                        fanRpm = o.optLong("fan_rpm", 0L),
                    )
                }
            }
        }
        // 开始时间优先取文件名；包名无 meta 时从文件名兜底
        val name = file.substringAfterLast('/')
        val fStart = name.substringBefore('_').toLongOrNull() ?: start
        val fPkg = pkg.ifBlank { name.substringAfter('_').removeSuffix(".jsonl") }
        // The var is copied into a val so the null-safe chain below works on one stable value.
        val s = summary
        // Without a summary line, durationSec is 0 and every aggregate is null, while samples are
        // still filled in.
        FpsReport(
            pkg = fPkg, startEpoch = fStart,
            durationSec = s?.optInt("duration", 0) ?: 0,
            avgFps = s?.optDouble("avg_fps", Double.NaN)?.takeIf { it.isFinite() },
            maxFps = s?.optDouble("max_fps", Double.NaN)?.takeIf { it.isFinite() },
            minFps = s?.optDouble("min_fps", Double.NaN)?.takeIf { it.isFinite() },
            avgTempC = s?.optDouble("avg_temp_c", Double.NaN)?.takeIf { it.isFinite() },
            maxTempC = s?.optDouble("max_temp_c", Double.NaN)?.takeIf { it.isFinite() },
            energyWh = s?.optDouble("energy_wh", Double.NaN)?.takeIf { it.isFinite() },
            samples = samples,
        )
    }.fold({ ModuleState.Ready(it) }, { ModuleState.Error("报告解析失败") })

}
