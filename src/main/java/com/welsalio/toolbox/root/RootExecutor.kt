package com.welsalio.toolbox.root

import android.os.SystemClock
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * 统一 root 执行器：
 *   - 每条命令独立 su 进程
 *   - 超时 + 存在性缓存（TTL 30s）
 *   - 文件存在/读取/写入 helper
 *
 * 默认读取超时 3s，写入 5s，显式 root 探测 15s。
 */
object RootExecutor {

    /** 读取命令默认超时 */
    private const val READ_TIMEOUT_MS = 3_000L

    /** 写入命令超时 */
    private const val WRITE_TIMEOUT_MS = 5_000L

    /** 显式探测 root 状态时使用的超时（给用户更多时间点授权） */
    private const val PROBE_TIMEOUT_MS = 15_000L

    /** 存在性缓存 TTL */
    private const val EXISTS_TTL_MS = 30_000L

    private val existsCache = HashMap<String, Pair<Long, Boolean>>()

    /**
     * 预读池。调用 `prefetch(allPaths)` 后，3 秒内对池中路径的 readFile / fileExists
     * 直接命中池返回，不再走 su。
     *
     * 注意：以下情况硬失效池：
     *   - execute() 命令含 ">" / "base64 -d" / "tee " （有写入意图）
     *   - writeFile 调用
     */
    @Volatile private var prefetchedAt: Long = 0L
    @Volatile private var prefetched: Map<String, String?> = emptyMap()

    /**
     * clearPrefetch() resets prefetchedAt to 0 and empties prefetched, so every lookup misses the pool after it.
     */
    private fun isPrefetchFresh() = (SystemClock.elapsedRealtime() - prefetchedAt) < 3_000L

    /**
     * 一次性批量预读 paths，填充预读池。整组走一次 readFiles。
     */
    suspend fun prefetch(paths: Collection<String>) {
        val targets = paths.filter { it.isNotBlank() }.distinct()
        if (targets.isEmpty()) return
        // prefetched is assigned before prefetchedAt, so a reader that sees the new timestamp also sees the new
        // map.
        prefetched = readFiles(targets)
        prefetchedAt = SystemClock.elapsedRealtime()
    }

    /** 主动清除预读池（如果中途有写入操作，预读数据已失效）。 */
    fun clearPrefetch() {
        prefetchedAt = 0L
        prefetched = emptyMap()
    }

    /**
     * 执行任意 shell 命令并返回 stdout。`su -c "<cmd>"` 形式。
     */
    suspend fun execute(cmd: String, timeoutMs: Long = READ_TIMEOUT_MS): SuResult = withContext(Dispatchers.IO) {
        // 写入意图命令硬失效预读池
        if (cmd.contains(">") || cmd.contains("base64 -d") || cmd.contains("tee ")) {
            clearPrefetch()
        }
        try {
            // stderr is merged into stdout, so error text reaches the Err message.
            val process = ProcessBuilder("su", "-c", cmd)
                .redirectErrorStream(true)
                .start()

            val stdoutBuf = StringBuilder(64 * 1024)
            // Stdout is drained on its own thread while waitFor blocks, so a full pipe cannot
            // stall the su process until the timeout.
            val reader = Thread {
                try {
                    process.inputStream.bufferedReader().use { r ->
                        val tmp = CharArray(16 * 1024)
                        while (true) {
                            val n = r.read(tmp)
                            if (n < 0) break
                            stdoutBuf.append(tmp, 0, n)
                        }
                    }
                } catch (_: Throwable) { /* 进程被销毁时可能异常，忽略 */ }
            }.apply { isDaemon = true; start() }

            val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                // After a forced kill the reader gets at most 500ms and its partial output is
                // discarded.
                reader.join(500)
                return@withContext SuResult.Err("su 超时（可能等待授权弹窗）")
            }

            // The process has exited, but the reader may still hold buffered output, so it gets up
            // to 1.5s to finish.
            reader.join(1500)
            val out = stdoutBuf.toString().trim()
            val code = process.exitValue()
            if (code == 0) {
                SuResult.Ok(out)
            } else {
                // The message is capped at 200 characters of output.
                SuResult.Err("exit=$code: ${out.take(200)}", code)
            }
        } catch (t: Throwable) {
            SuResult.Err(t.message ?: "IO 异常")
        }
    }

    /**
     * 读取文件内容。不存在 / 无权限时返回 Err。
     *
     * 先查预读池，命中且 fresh 直接返回。未命中走 su。
     */
    suspend fun readFile(path: String, timeoutMs: Long = READ_TIMEOUT_MS): SuResult {
        // A null entry in the pool means the path was not found during prefetch.
        if (isPrefetchFresh() && prefetched.containsKey(path)) {
            val v = prefetched[path]
            return if (v != null) SuResult.Ok(v) else SuResult.Err("文件不存在")
        }
        return execute("cat ${sq(path)}", timeoutMs)
    }

    /**
     * 一次 su 调用批量读文件。
     *
     * 分隔符采用显式标记：
     *   - 目录路径走 `for d in ... ; do [ -e "$d" ] && echo "@@D@@${d}"; done`
     *   - 普通文件先筛出存在的，再走 `awk 'FNR==1{printf "@@F@@%s\n", FILENAME} {print}' f1 f2 ...`
     *
     * 注意：
     *   - 任一文件不存在不影响其他文件读取
     *   - 目录路径（以 `/` 结尾）只检测存在性 → value = ""
     *   - 结果里没有对应段落（文件不存在）→ value = null（与 readFile() 的 Err 同语义）
     */
    suspend fun readFiles(paths: List<String>, timeoutMs: Long = READ_TIMEOUT_MS): Map<String, String?> {
        if (paths.isEmpty()) return emptyMap()
        val distinct = paths.distinct()
        val dirPaths = distinct.filter { it.endsWith("/") }
        val filePaths = distinct.filter { !it.endsWith("/") }
        val cmd = buildString {
            if (dirPaths.isNotEmpty()) {
                append("for d in")
                dirPaths.forEach { append(" ").append(sq(it)) }
                append("; do [ -e \"\$d\" ] && echo \"@@D@@\$d\"; done\n")
            }
            if (filePaths.isNotEmpty()) {
                // awk stops at the first file it cannot open, so only existing files are passed on.
                append("set --; for f in")
                filePaths.forEach { append(" ").append(sq(it)) }
                append("; do [ -f \"\$f\" ] && set -- \"\$@\" \"\$f\"; done\n")
                // awk FNR==1 保证每个文件第一行前带 @@F@@ 标记
                append("[ \$# -gt 0 ] && awk 'FNR==1{printf \"@@F@@%s\\n\", FILENAME} {print}' \"\$@\"")
                append(" 2>/dev/null")
            }
            // A missing last directory or no file present leaves a non-zero status; the rest still counts.
            append("\ntrue")
        }
        return when (val r = execute(cmd, timeoutMs)) {
            is SuResult.Ok -> {
                val stdout = r.stdout
                val result = HashMap<String, String?>(distinct.size)
                var currentPath: String? = null
                val currentBody = StringBuilder()
                stdout.lineSequence().forEach { line ->
                    when {
                        line.startsWith("@@D@@") -> {
                            result[line.removePrefix("@@D@@")] = ""
                        }
                        line.startsWith("@@F@@") -> {
                            // A new @@F@@ marker ends the previous file, so its collected body is
                            // stored before switching paths.
                            currentPath?.let { result[it] = currentBody.toString() }
                            currentPath = line.removePrefix("@@F@@")
                            currentBody.setLength(0)
                        }
                        else -> currentPath?.let {
                            // Lines are joined again with '\n'. The whole stdout was trimmed in
                            // execute(), so trailing blank lines of the last file are lost.
                            if (currentBody.isNotEmpty()) currentBody.append('\n')
                            currentBody.append(line)
                        }
                    }
                }
                // The last file has no following marker, so its body is flushed here.
                currentPath?.let { result[it] = currentBody.toString() }
                // Paths with no section in the output map to null, the same meaning as a missing
                // file.
                for (p in distinct) if (!result.containsKey(p)) result[p] = null
                result
            }
            is SuResult.Err -> distinct.associateWith { null }
        }
    }

    /**
     * Each single quote closes the quoted string, adds an escaped quote and reopens it, so a'b
     * becomes 'a'\''b'.
     */
    private fun sq(p: String): String = "'" + p.replace("'", "'\\''") + "'"

    /**
     * 批量存在性检测。一次 su 调用搞定所有路径。
     * @return 存在的路径集合
     */
    suspend fun fileExistsBatch(paths: List<String>, timeoutMs: Long = READ_TIMEOUT_MS): Set<String> {
        if (paths.isEmpty()) return emptySet()
        val cmd = "for f in${paths.joinToString("") { " '${it.replace("'", "'\\''")}'" }}; do " +
            "[ -e \"\$f\" ] && echo \"@@Y@@\$f\"; done; true"
        return when (val r = execute(cmd, timeoutMs)) {
            is SuResult.Ok -> r.stdout.lineSequence()
                .filter { it.startsWith("@@Y@@") }
                .map { it.removePrefix("@@Y@@") }
                .toSet()
            is SuResult.Err -> emptySet()
        }
    }

    /** 存在性检测，带缓存以减少 su 调用 */
    suspend fun fileExists(path: String, timeoutMs: Long = READ_TIMEOUT_MS): Boolean {
        if (isPrefetchFresh() && prefetched.containsKey(path)) {
            return prefetched[path] != null
        }
        val now = System.currentTimeMillis()
        existsCache[path]?.let { (ts, cached) ->
            if (now - ts < EXISTS_TTL_MS) return cached
        }
        val r = execute("test -e ${sq(path)} && echo OK", timeoutMs)
        // Any Err, including a timeout or refused su, is cached as "does not exist" for the whole
        // TTL.
        val ok = r is SuResult.Ok
        existsCache[path] = now to ok
        return ok
    }

    /**
     * 写入文件（UTF-8）。使用 base64 传数据，避免特殊字符转义问题。
     */
    suspend fun writeFile(path: String, content: String, timeoutMs: Long = WRITE_TIMEOUT_MS): SuResult {
        clearPrefetch()   // 写入硬失效预读池
        existsCache.remove(path)
        // NO_WRAP keeps the output on one line. The base64 alphabet has no single quote, so it can
        // sit inside '...' unescaped.
        val b64 = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val cmd = "printf '%s' '$b64' | base64 -d > ${sq(path)}"
        return execute(cmd, timeoutMs)
    }

    /**
     * 把配置内容写入 configPath，并复制一份到 webrootCopy。
     * 预读池由 execute() 对写入意图命令的检测清除。
     */
    suspend fun writeModuleConf(
        configPath: String,
        webrootCopy: String,
        content: String,
        timeoutMs: Long = WRITE_TIMEOUT_MS,
    ): SuResult {
        val b64 = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // The copy runs only if the decode and write succeed. The "base64 -d" text also makes
        // execute() clear the prefetch pool.
        val cmd = "printf '%s' '$b64' | base64 -d > ${sq(configPath)} && cp ${sq(configPath)} ${sq(webrootCopy)}"
        existsCache.remove(configPath); existsCache.remove(webrootCopy)
        return execute(cmd, timeoutMs)
    }

    /**
     * 显式触发 root 状态探测。
     * 调用 execute("id")，用更长的 PROBE_TIMEOUT_MS（15s），给用户更多时间点授权。
     */
    suspend fun probeRoot(): RootState {
        return when (val r = execute("id", timeoutMs = PROBE_TIMEOUT_MS)) {
            is SuResult.Ok -> if (r.stdout.contains("uid=0")) RootState.Authorized else RootState.Denied
            is SuResult.Err -> RootState.Denied
        }
    }

    /** Root 是否可用（关于页的 Root 状态行）。 */
    suspend fun isAvailable(): Boolean = probeRoot() == RootState.Authorized
}
