/*
 * Samples per-thread CPU usage for the foreground app, or for a locked package, with one root
 * shell script, and does all the arithmetic on the app side. sample() builds the script from the
 * package and PID list cached by the previous round and runs it through RootExecutor. It then
 * reads two /proc/stat totals and two snapshots of thread stat files, and turns the tick deltas
 * into percentages. Threads with the same name on the same core are merged, and the results are
 * summed into per-core loads. lastPkg, lastPids and tick carry over between calls, so each round
 * depends on the one before it.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/**
 * 监视蒙层数据采样器：root 脚本**只采集，不计算**。
 *
 *  - 脚本只做必要的 I/O（取前台包名 + 按需 ps 扫 PID + 两次 cat 原始 stat），
 *    两次之间 `sleep 0.3` 让内核累积几个 tick。
 *  - 计算（占比、每核负载、排序、合并）全部在 APP 端完成。
 *  - PID 列表跨轮复用：前台包名不变就不扫 ps，每 5 轮强制重扫一次。
 */
class ThreadOverlaySampler(
    /** 核心数，决定每核负载的格数 */
    private val cores: Int,
    /** 手动锁定的包名；空 = 跟随前台 */
    private val lockPkg: String? = null,
) {
    // 线程 stat 快照：名称、状态、所在核心、累计 ticks(utime + stime)
    private class TStat(val name: String, val state: Char, val cpu: Int, val ticks: Long)

    // 跨轮复用：上一轮的前台包名 + PID 缓存（前台不变就不扫 ps）
    private var lastPkg: String? = null
    /**
     * Filled by parsePids after each successful run and written into the next script, which lets
     * the shell skip ps when the foreground has not changed.
     */
    private var lastPids: List<Int> = emptyList()

    // 每 5 轮强制重扫一次 PID
    private var tick = 0

    // 匹配 /proc/<pid>/task/<tid>/stat 路径
    private val threadPath = Regex("""/proc/(\d+)/task/(\d+)/stat""")

    /**
     * A root failure returns rootOk=false with the executor's message; otherwise rootOk is true,
     * even when the output is incomplete.
     */
    suspend fun sample(): OverlaySnapshot {
        val r = RootExecutor.execute(buildScript(), TIMEOUT_MS)
        return when (r) {
            is SuResult.Ok -> {
                val out = r.stdout
                val fg = out.substringAfter("", "").substringBefore("").trim()
                parsePids(out)
                // Only a non-empty result overwrites lastPkg, so a round where the foreground
                // lookup fails still reports the previous package.
                if (fg.isNotEmpty()) lastPkg = fg
                val w = out.substringBefore("")
                val s = out.substringAfter("", "").substringBefore("")
                if (w.isEmpty() || s.isEmpty()) {
                    OverlaySnapshot(true, fg.ifEmpty { null }, error = "采样输出不完整")
                } else {
                    val firstTotal = totalTicks(w.substringAfter("", "").substringBefore(""))
                    val secondTotal = totalTicks(s.substringBefore(""))
                    val firstThreads = parseThreads(w.substringAfter("", ""))
                    val secondThreads = parseThreads(s.substringAfter("", ""))
                    // 全手机 ticks 总增量(secondTotal-firstTotal) + 线程自身 ticks 增量(secondThreads-firstThreads) → 占比 = 自身/全手机×核心数
                    val dTotal = secondTotal - firstTotal
                    val threads = ArrayList<OverlayThread>(secondThreads.size)
                    secondThreads.forEach { (key, b) ->
                        val a = firstThreads[key]
                        // A thread seen only in the second snapshot, such as one just started,
                        // gets a delta of 0 and shows 0%.
                        val d = if (a != null) b.ticks - a.ticks else 0L
                        // dTotal sums ticks over all cores, so d/dTotal is a share of the whole
                        // machine, and multiplying by cores rescales it to one core. With cores=8,
                        // dTotal=240 and d=30, the result is 30/240*8*100 = 100%, one full core.
                        val pct = if (dTotal > 0L && d > 0L) {
                            (d.toDouble() / dTotal * cores * 100.0).toFloat()
                        } else 0f
                        // Unpacks the key built in parseThreads: the low 32 bits (tid) go first
                        // and the high 32 bits (pid) second.
                        threads.add(OverlayThread((key and 0xffffffffL).toInt(), (key ushr 32).toInt(), b.name, b.cpu, pct, b.state))
                    }
                    if (threads.size > 1) threads.sortByDescending { it.percent }
                    // 合并：同名同核线程合成一条，占比相加；任一条在运行(R)则保留 R
                    val merged = LinkedHashMap<String, OverlayThread>()
                    threads.forEach { t ->
                        val key = "${t.name}#${t.cpu}"
                        val m0 = merged[key]
                        merged[key] = if (m0 != null) {
                            // The merged entry keeps the ids of the first, highest-percent thread
                            // because the list was sorted just before; 'R' wins once any member
                            // has it.
                            m0.copy(percent = m0.percent + t.percent, state = if (m0.state == 'R') m0.state else t.state)
                        } else t
                    }
                    // Sorted again because the summed percents can reorder the entries.
                    val top = merged.values.sortedByDescending { it.percent }
                    // 每核负载：按线程所在核心累加占比
                    val perCore = FloatArray(cores)
                    // cpu is -1 when the processor field did not parse; that value and any index
                    // at or above cores add to no core.
                    top.forEach { t -> if (t.cpu in 0 until cores) perCore[t.cpu] += t.percent }
                    OverlaySnapshot(
                        rootOk = true,
                        pkg = if (fg.isEmpty()) lastPkg else fg,
                        threads = top,
                        threadCount = secondThreads.size,
                        coreLoads = perCore.map { it.coerceAtMost(100f) },
                    )
                }
            }
            is SuResult.Err -> OverlaySnapshot(false, error = r.message)
        }
    }

    private fun buildScript(): String {
        // 上一轮的 PID 与前台包名拼进脚本，用于判断是否需要重扫
        val pidsArg = lastPids.joinToString(" ") { it.toString() }
        val lastPkgArg = lastPkg ?: ""
        // tick is read before it is incremented, so calls 0, 5, 10 and so on force a rescan.
        val force = if (tick++ % 5 == 0) 1 else 0
        return buildString {
            // ① 前台：手动锁定的包名（单引号转义，避免包名中的引号改写命令）
            if (!lockPkg.isNullOrBlank()) {
                // Each ' becomes '\'', which closes the quote, adds an escaped quote and reopens
                // it: a'b is written as 'a'\''b'.
                append("pkg='").append(lockPkg.replace("'", "'\\''")).append("'\n")
            } else {
                // ② 跟随前台：依次查调度状态文件的 TOP 行、焦点应用、焦点窗口、顶部 Activity
                append("pkg=\$(sed -n 's/^TOP //p' /data/system/schedbrain/state 2>/dev/null | head -1)\n")
                // A literal "null" is treated as empty so the dumpsys fallbacks run.
                append("[ \"\$pkg\" = \"null\" ] && pkg=\"\"\n")
                // The sed keeps the token between the user id and the slash: "u0
                // com.example/.Main" yields com.example.
                append("[ -z \"\$pkg\" ] && pkg=\$(dumpsys window 2>/dev/null | grep -m1 'mFocusedApp' | sed -n 's/.*u[0-9][0-9]* \\([^ /]*\\)\\/.*/\\1/p')\n")
                append("[ -z \"\$pkg\" ] && pkg=\$(dumpsys window 2>/dev/null | grep -m1 'mCurrentFocus' | sed -n 's/.*u[0-9][0-9]* \\([^ /]*\\)\\/.*/\\1/p')\n")
                append("[ -z \"\$pkg\" ] && pkg=\$(dumpsys activity activities 2>/dev/null | grep -m1 'topResumedActivity' | sed -n 's/.*u[0-9][0-9]* \\([^ /]*\\)\\/.*/\\1/p')\n")
            }
        } + buildString {
            append("\necho \"@@FG@@\$pkg\"\n")
            // ③ PID：前台没变就复用上次的(免 ps)，每 5 轮强制重扫
            append("echo '@@PS@@'\n")
            append("pidlist=\"").append(pidsArg).append("").append(lastPkgArg).append("").append(force).append(" -eq 1 ]; }; then\n")
            // The awk matches the package name exactly or followed by ":", so pkg:remote is
            // included but a longer name that only shares the prefix is not. At most 32 PIDs are
            // kept.
            append("  pidlist=\$(ps -A -o PID,ARGS 2>/dev/null | awk -v p=\"\$pkg\" 'index(\$2,p)==1 && (length(\$2)==length(p) || substr(\$2,length(p)+1,1)==\":\") {print \$1}' | head -32 | tr '\\n' ' ')\n")
            append("  echo \"SCAN\"\n")
            append("else\n")
            append("  echo \"KEEP\"\n")
            append("fi\n")
            append("echo \"PIDS \$pidlist\"\n")
            // ④ 两次 cat：总增量 + 线程增量，间隔 0.3s 让内核累积几个 tick
            append("echo '@@T@@'\n")
            append("cat /proc/stat\n")
            append("echo '@@S@@'\n")
            // The file list is expanded once and used for both reads. Both snapshots therefore
            // cover the same files, and a thread that exits in between is simply missing from the
            // second.
            append("files=\$(for p in \$pidlist; do echo /proc/\$p/task/*/stat; done)\n")
            // The filename= prefix lets parseThreads recover pid and tid. The </dev/null input
            // keeps awk off stdin when $files is empty.
            append("awk '{print FILENAME\"=\" \$0}' \$files </dev/null 2>/dev/null\n")
            append("echo '@@W@@'\n")
            append("sleep 0.3\n")
            append("cat /proc/stat\n")
            append("echo '@@S@@'\n")
            append("awk '{print FILENAME\"=\" \$0}' \$files </dev/null 2>/dev/null\n")
            append("echo '@@E@@'\n")
            append("exit 0\n")
        }.trimIndent()
    }

    /**
     * Only a PIDS line replaces lastPids, and tokens that are not numbers are dropped. Without
     * that line the old list stays.
     */
    private fun parsePids(out: String) {
        val block = out.substringAfter("", "").substringBefore("")
        for (line in block.lineSequence()) {
            if (line.startsWith("PIDS")) {
                val ids = line.removePrefix("PIDS").trim().split(*charArrayOf())
                lastPids = ids.mapNotNull { it.toIntOrNull() }
            }
        }
    }

    /** 解析线程 stat 快照，键为 pid<<32 | tid，值为该线程的名称、状态、所在核心与累计 ticks。 */
    private fun parseThreads(text: String): Map<Long, TStat> {
        val map = HashMap<Long, TStat>(512)
        for (line in text.lineSequence()) {
            val col = line.indexOf('=')
            if (col <= 0) continue
            val path = line.substring(0, col)
            val m = threadPath.find(path) ?: continue
            val pid = m.groupValues[1].toIntOrNull() ?: continue
            val tid = m.groupValues[2].toIntOrNull() ?: continue
            val payload = line.substring(col + 1)
            val lp = payload.indexOf('(')
            // The comm field sits in parentheses and may itself contain spaces or ')', so the last
            // ')' marks its end.
            val rp = payload.lastIndexOf(')')
            if (lp < 0 || rp <= lp) continue
            val name = payload.substring(lp + 1, rp)
            // After ')', index 0 is stat field 3 (state), so p[11], p[12] and p[36] are fields 14
            // (utime), 15 (stime) and 39 (processor).
            val p = payload.substring(rp + 1).trim().split(*charArrayOf())
            if (p.size < 37) continue
            val ut = p[11].toLongOrNull() ?: continue
            val st = p[12].toLongOrNull() ?: continue
            val cpu = p[36].toIntOrNull() ?: -1
            // pid 1234 with tid 1240 gives (1234 shl 32) or 1240. The mask stops a negative tid
            // from filling the pid bits.
            val key = (pid.toLong() shl 32) or (tid.toLong() and 0xffffffffL)
            map[key] = TStat(name, p[0].firstOrNull() ?: '?', cpu, ut + st)
        }
        return map
    }

    /** 从 /proc/stat 的汇总 "cpu " 行累加前 8 列 ticks。 */
    private fun totalTicks(stat: String): Long {
        for (l in stat.lineSequence()) {
            // The trailing space matches only the aggregate line, not cpu0, cpu1 and so on. If the
            // line is missing, the result is 0, dTotal is not positive, and every percent becomes
            // 0.
            if (l.startsWith("cpu ")) {
                val a = l.split("".toRegex())
                var s = 0L
                // Adds columns 1 through 8 after the label; a field that does not parse counts as
                // 0.
                for (i in 1 until minOf(a.size, 9)) s += a[i].toLongOrNull() ?: 0L
                return s
            }
        }
        return 0L
    }

    companion object {
        /**
         * Covers the 0.3 s sleep plus the ps and dumpsys calls.
         */
        private const val TIMEOUT_MS = 8_000L
    }
}
