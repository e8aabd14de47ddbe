/*
 * Reads live device metrics through root shell scripts and turns the raw counters into page
 * snapshots. There are two paths. refreshCandidates runs top, and parseCandidates groups its
 * processes by app, stores lastUsage and picks candidatePids. sampleFast builds a script for those
 * PIDs, runs it, and parseFast splits the output into marked sections, subtracts the previous Raw
 * counters and publishes lastPage. App rows in parseFast come from lastUsage, so they stay empty
 * until a usage parse has succeeded. Loads and rates come out as 0 on the first fast sample,
 * because there is no earlier Raw to subtract.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/**
 * 首页实时指标。root 脚本只采集，计算（差分、归并、排序）在 APP 端完成。
 *  - usage 脚本（约 15 秒一次）：top 取全机进程的 CPU% / 内存，按 App 归并，前几名的 PID 进候选池。
 *  - 快查脚本（约 1 秒一次）：/proc/stat、各核频率、温度、/proc/meminfo、zram、电池 sysfs、
 *    块设备 stat，以及候选 PID 的 stat / io / 线程 stat；占用与速率由相邻两次采样差分得出。
 */
object SceneMetrics {

    /** 全机进程：top 2 帧，只解析最后一帧（与 AllAppsSampler 同一格式） */
    const val USAGE_SCRIPT = "top -b -n 2 -d 0.5 -m 64 -s 9 2>/dev/null"

    /**
     * Only this many top apps feed the candidate pool and get refreshed readings in parseFast;
     * MAX_PIDS caps the pool across those apps, and MAX_THREADS caps the thread list returned.
     */
    private const val CANDIDATE_APPS = 8
    private const val MAX_PIDS = 24
    private const val MAX_THREADS = 10
    /**
     * Cap on every history list kept by hist.
     */
    private const val HISTORY = 60
    private const val BROKEN = "采样输出不完整"

    /** 候选池：最近一次 usage 中占用最高的几个 App 的 PID，快查脚本只读这些 PID */
    @Volatile var candidatePids: List<Int> = emptyList()

    /** 最近一页；快查失败时据此沿用 */
    @Volatile var lastPage: PageSnapshot? = null

    /**
     * Written only by a parseCandidates call that finds processes; parseFast reads it to build the
     * app rows.
     */
    @Volatile private var lastUsage: UsageSnapshot = UsageSnapshot()

    /** 上一次采样的原始计数，用于差分 */
    private class Raw(
        val upMs: Long,
        val stat: Map<String, LongArray>,
        val ticks: Map<Int, Long>,
        val threadTicks: Map<Int, Long>,
        val io: Map<Int, LongArray>,
        val disk: LongArray?,
    )

    /**
     * Counters from the last fast parse that passed the completeness check; it stays null until
     * then, so every difference starts at 0.
     */
    @Volatile private var raw: Raw? = null

    private val MARK = Regex("@@([A-Z]+)@@")

    /** 快速采样：只针对候选 PID 执行快查脚本；失败时沿用上次结果并标记错误 */
    suspend fun sampleFast(): PageSnapshot {
        // With an empty pool the PROC, IO and THREAD loops run over nothing, so those sections
        // come back empty.
        val script = buildFastScript(candidatePids)
        val r = RootExecutor.execute(script, timeoutMs = 9_000)
        // Only a successful parse updates lastPage, so a failure keeps the last good page.
        return when (r) {
            is SuResult.Ok -> parseFast(r.stdout).also { lastPage = it }
            is SuResult.Err -> {
                val prev = lastPage ?: PageSnapshot()
                // Only cpu and usage are marked failed; memory, battery and threads keep earlier
                // values.
                PageSnapshot(
                    cpu = prev.cpu.copy(rootOk = false, error = r.message),
                    usage = prev.usage.copy(rootOk = false, error = r.message),
                    memory = prev.memory,
                    battery = prev.battery,
                    threads = prev.threads,
                )
            }
        }
    }

    /** 刷新候选池：执行 usage 脚本并解析 */
    suspend fun refreshCandidates(): UsageSnapshot {
        val r = RootExecutor.execute(USAGE_SCRIPT, timeoutMs = 12_000)
        // Allows up to 12 seconds; a failure yields rootOk=false with message and timestamp, never
        // throwing.
        return when (r) {
            is SuResult.Ok -> parseCandidates(r.stdout)
            is SuResult.Err -> UsageSnapshot(rootOk = false, error = r.message, sampledAt = System.currentTimeMillis())
        }
    }

    /** 返回最近一次的 usage 快照 */
    suspend fun parseCandidatesSnapshot(): UsageSnapshot {
        // Returns only the cached snapshot and runs no script; refreshCandidates reruns the usage
        // script.
        return lastUsageSnapshot()
    }

    fun lastUsageSnapshot(): UsageSnapshot = lastUsage

    /** 快查脚本：各段以 @@名称@@ 开头，@@END@@ 收尾（缺少即视为输出被截断） */
    fun buildFastScript(pids: List<Int>): String {
        // Interpolated straight into the shell for-loops as a word list; the escaped \$ names
        // elsewhere are shell variables, not Kotlin templates.
        val ps = pids.joinToString(" ")
        return buildString {
            append("echo '@@UP@@'; cat /proc/uptime\n")
            append("echo '@@STAT@@'; grep '^cpu' /proc/stat\n")
            append("echo '@@FREQ@@'\n")
            // 每个频率策略一行：当前,最低,最高,所辖在线核
            append("for f in /sys/devices/system/cpu/cpufreq/policy*; do ")
            // An unreadable file leaves its field empty, which parseFast reads as 0.
            append("echo \"\$(cat \$f/scaling_cur_freq 2>/dev/null),\$(cat \$f/cpuinfo_min_freq 2>/dev/null),\$(cat \$f/cpuinfo_max_freq 2>/dev/null),\$(cat \$f/affected_cpus 2>/dev/null)\"; done\n")
            append("echo '@@TEMP@@'\n")
            // Emits type=temp lines, which parseTemp filters by type.
            append("for z in /sys/class/thermal/thermal_zone*; do echo \"\$(cat \$z/type 2>/dev/null)=\$(cat \$z/temp 2>/dev/null)\"; done\n")
            append("echo '@@MEM@@'; grep -E '^(MemTotal|MemAvailable|SwapTotal|SwapFree):' /proc/meminfo\n")
            // sysfs 文件可能不以换行结尾，经 echo 输出保证下一段标记独占一行
            append("echo '@@ZRAM@@'; z=/sys/block/zram0; echo \"\$(cat \$z/comp_algorithm 2>/dev/null)\"; echo \"\$(cat \$z/mm_stat 2>/dev/null)\"\n")
            append("echo '@@BAT@@'; b=/sys/class/power_supply/battery\n")
            // Each name is printed even when its file is missing, giving an empty value that
            // parseBattery turns into null.
            append("for n in capacity status temp voltage_now current_now health cycle_count charge_full charge_full_design technology; do ")
            append("echo \"\$n=\$(cat \$b/\$n 2>/dev/null)\"; done\n")
            append("echo '@@DISK@@'\n")
            // Only sd* and mmcblk* devices that have a stat file are listed, one stat line each.
            append("for d in /sys/block/sd[a-z] /sys/block/mmcblk[0-9]; do [ -f \$d/stat ] && echo \"\$(cat \$d/stat)\"; done\n")
            // A PID that has exited prints nothing and simply drops out of this round.
            append("echo '@@PROC@@'; for p in $ps; do cat /proc/\$p/stat 2>/dev/null; done\n")
            // Prints the PID followed by read_bytes and write_bytes; if the io file can't be read
            // only the PID remains, and parseFast skips that line.
            append("echo '@@IO@@'; for p in $ps; do echo \"\$p \$(awk '/^read_bytes|^write_bytes/{printf \"%s \", \$2}' /proc/\$p/io 2>/dev/null)\"; done\n")
            // The "T pid" line comes before each process's thread stat lines so the parser knows
            // which process owns the threads that follow.
            append("echo '@@THREAD@@'; for p in $ps; do echo \"T \$p\"; cat /proc/\$p/task/*/stat 2>/dev/null; done\n")
            append("echo '@@END@@'\n")
        }
    }

    /**
     * 解析快查输出。被截断（无 @@END@@）或缺 uptime / /proc/stat 汇总行时沿用上一页，只标记 CPU 出错；
     * 其余各段单独缺失时该部分沿用上一页。
     */
    fun parseFast(out: String): PageSnapshot {
        // The previous page is both the fallback for missing sections and the source of the
        // history lists.
        val base = lastPage ?: PageSnapshot()
        val now = System.currentTimeMillis()
        val s = sections(out)
        // /proc/uptime starts with seconds, e.g. "12345.67 ...", which becomes 12345670 ms.
        val upMs = s["UP"]?.trim()?.substringBefore(' ')?.toDoubleOrNull()?.let { (it * 1000).toLong() }
        val stat = parseStat(s["STAT"].orEmpty())
        val all = stat["cpu"]
        if (!s.containsKey("END") || upMs == null || all == null) {
            return base.copy(cpu = base.cpu.copy(error = BROKEN, sampledAt = now))
        }
        // Captured before raw is replaced, so every difference below uses the previous sample.
        val prev = raw
        // Busy ticks over total ticks between two /proc/stat readings; 0 on the first sample.
        fun load(key: String): Float {
            val a = prev?.stat?.get(key) ?: return 0f
            val b = stat[key] ?: return 0f
            val dt = b[1] - a[1]
            return if (dt > 0) ((b[0] - a[0]) * 100f / dt).coerceIn(0f, 100f) else 0f
        }
        // Counts the per-core cpuN lines, with at least 1 so pct never scales by 0.
        val online = stat.keys.count { it != "cpu" }.coerceAtLeast(1)
        val dAll = prev?.stat?.get("cpu")?.let { all[1] - it[1] } ?: 0L
        // 100% = 1 核
        fun pct(d: Long): Float = if (dAll > 0 && d > 0) d * online * 100f / dAll else 0f
        val dtMs = prev?.let { upMs - it.upMs } ?: 0L
        // Turns a counter delta into a per-second rate: 1000 bytes over 500 ms gives 2000 B/s.
        fun bps(d: Long): Long = if (dtMs > 0 && d > 0) d * 1000 / dtMs else 0L

        // ---- CPU ----
        val freqs = HashMap<Int, LongArray>()
        s["FREQ"].orEmpty().lineSequence().forEach { l ->
            val f = l.split(',')
            if (f.size < 4) return@forEach
            // Current, min and max kHz; a missing value becomes 0, and every core in affected_cpus
            // shares the same array.
            val v = LongArray(3) { f[it].trim().toLongOrNull() ?: 0L }
            f[3].trim().split(Regex("\\s+")).mapNotNull { it.toIntOrNull() }.forEach { freqs[it] = v }
        }
        // A core shows up if either the frequency policies or /proc/stat list it; a core missing
        // from /proc/stat gets load 0.
        val indices = (freqs.keys + stat.keys.mapNotNull { it.removePrefix("cpu").toIntOrNull() }).distinct().sorted()
        val oldCpu = base.cpu
        val cores = indices.map { i ->
            val f = freqs[i] ?: LongArray(3)
            val l = load("cpu$i")
            // History is carried over by core index from the previous page.
            CoreMetric(i, l, f[0], f[1], f[2], history = hist(oldCpu.cores.firstOrNull { it.index == i }?.history, l))
        }
        val tiers = cores.map { it.maxFreqKhz }.filter { it > 0 }.distinct().sorted()
        // Cores are grouped by max frequency in ascending order; cores with an unknown max of 0
        // form one group labelled by tierLabel's fallback.
        val clusters = cores.groupBy { it.maxFreqKhz }.toSortedMap().map { (max, cs) ->
            val label = tierLabel(max, tiers)
            // Cluster load and current frequency are plain means over the cores in the cluster.
            val l = cs.map { it.load }.average().toFloat()
            ClusterMetric(label, cs.map { it.index }, l, cs.map { it.curFreqKhz }.average().toLong(), max,
                hist(oldCpu.clusters.firstOrNull { it.label == label }?.history, l))
        }
        val total = load("cpu")
        val cpu = CpuSnapshot(cores, clusters, total, parseTemp(s["TEMP"].orEmpty()), hist(oldCpu.totalHistory, total), sampledAt = now)

        // Both parsers return null when their section can't be used, so the previous values stay.
        val memory = parseMemory(s["MEM"].orEmpty(), s["ZRAM"].orEmpty()) ?: base.memory
        val battery = parseBattery(s["BAT"].orEmpty()) ?: base.battery

        // ---- 磁盘：各块设备 stat 求和（读扇区、写扇区、io_ticks ms） ----
        val disk = s["DISK"].orEmpty().lineSequence().mapNotNull { l ->
            val f = l.trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }
            // Fields 2, 6 and 9 of a block stat line; reduce sums all devices, and the result is
            // null when no line qualifies.
            if (f.size < 10) null else longArrayOf(f[2], f[6], f[9])
        }.reduceOrNull { a, b -> LongArray(3) { a[it] + b[it] } }

        // ---- 候选进程 / 线程 ----
        val procs = HashMap<Int, LongArray>() // pid → [ticks, rssKb]
        s["PROC"].orEmpty().lineSequence().forEach { l ->
            val p = statFields(l) ?: return@forEach
            // The values start after ')' with the state at index 0, so 11 and 12 are utime and
            // stime, and 21 is rss in pages, counted here as 4 KiB each.
            procs[p.first] = longArrayOf(p.third[11] + p.third[12], (p.third.getOrNull(21) ?: 0L) * 4)
        }
        val io = HashMap<Int, LongArray>()
        s["IO"].orEmpty().lineSequence().forEach { l ->
            val f = l.trim().split(Regex("\\s+")).mapNotNull { it.toLongOrNull() }
            if (f.size >= 3) io[f[0].toInt()] = longArrayOf(f[1], f[2])
        }
        val threadTicks = HashMap<Int, Long>()
        val threads = ArrayList<ThreadInfo>()
        // Set by the most recent "T pid" line, or 0 when that PID can't be parsed.
        var owner = 0
        s["THREAD"].orEmpty().lineSequence().forEach { l ->
            if (l.startsWith("T ")) { owner = l.substring(2).trim().toIntOrNull() ?: 0; return@forEach }
            val (tid, name, v) = statFields(l) ?: return@forEach
            val ticks = v[11] + v[12]
            threadTicks[tid] = ticks
            // A thread with no previous tick count gets delta 0 and shows 0%.
            val d = prev?.threadTicks?.get(tid)?.let { ticks - it } ?: 0L
            // Index 36 is the CPU the thread last ran on, or -1 when the line is too short.
            threads.add(ThreadInfo(tid, owner, name, v.getOrNull(36)?.toInt() ?: -1, pct(d)))
        }

        // ---- App：候选 App 用本轮读数刷新；本轮没读到的（首轮或已退出）沿用 usage 读数 ----
        val usage = lastUsage
        fun refresh(app: AppUsage): AppUsage {
            // Only PIDs read in this round count; if none were read, the usage reading stays.
            val read = app.pids.filter { it in procs }
            if (read.isEmpty()) return app
            val rss = read.sumOf { procs.getValue(it)[1] }
            // PIDs with no previous tick count can't be turned into a rate; if none of them can,
            // the top percent is kept.
            val timed = read.filter { prev?.ticks?.containsKey(it) == true }
            val percent = if (timed.isEmpty()) app.percent
                else timed.fold(0f) { acc, p -> acc + pct(procs.getValue(p)[0] - prev!!.ticks.getValue(p)) }
            val memPercent = if (memory.totalKb > 0) rss * 100f / memory.totalKb else app.memPercent
            return app.copy(percent = percent, rssKb = rss, memPercent = memPercent)
        }
        // Only the first CANDIDATE_APPS entries are refreshed, then ordered by percent with RSS
        // breaking ties.
        val top = usage.items.take(CANDIDATE_APPS).map(::refresh)
            .sortedWith(ThenByRssDescending(ParseFastCompareByDescending()))
        // The remaining apps keep their top readings; the merged list is ordered by percent only.
        val allApps = (top + usage.items.drop(CANDIDATE_APPS)).sortedWith(ParseFastSortedByDescending())
        // Per-app byte rates are the sum of each PID's read and write deltas; a PID missing either
        // io reading adds nothing.
        val diskApps = top.map { app ->
            var r = 0L
            var w = 0L
            app.pids.forEach { p ->
                val a = prev?.io?.get(p) ?: return@forEach
                val b = io[p] ?: return@forEach
                r += bps(b[0] - a[0]); w += bps(b[1] - a[1])
            }
            DiskApp(app.key, app.label, app.isApp, r, w)
        }

        // When there are no disk lines the old disk counters are carried forward, so the next
        // sample still has something to subtract.
        raw = Raw(upMs, stat, procs.mapValues { it.value[0] }, threadTicks, io, disk ?: prev?.disk)
        val oldDisk = base.disk
        // Without disk lines the whole disk block, histories included, comes from the previous
        // page.
        val diskStats = if (disk == null) oldDisk else {
            val d0 = prev?.disk
            // Sectors are 512 bytes: 2000 more sectors over 1000 ms gives 1,024,000 B/s.
            val rb = if (d0 == null) 0L else bps((disk[0] - d0[0]) * 512)
            val wb = if (d0 == null) 0L else bps((disk[1] - d0[1]) * 512)
            // io_ticks is busy milliseconds, so 250 ms over 1000 ms elapsed gives 25%.
            val busy = if (d0 == null || dtMs <= 0) 0f else ((disk[2] - d0[2]) * 100f / dtMs).coerceIn(0f, 100f)
            DiskStats(rb, wb, busy, hist(oldDisk.readHistory, rb.toFloat()), hist(oldDisk.writeHistory, wb.toFloat()), buildDisk(diskApps))
        }
        return PageSnapshot(
            cpu = cpu,
            usage = usage.copy(items = top),
            memory = memory,
            battery = battery,
            disk = diskStats,
            allApps = allApps,
            threads = threads.sortedWith(ThreadPercentDescending()).take(MAX_THREADS),
        )
    }

    /**
     * 解析 usage 输出（toybox top 最后一帧）：App 进程（USER 为 u0_aN）按包名（进程名 ':' 之前）归并，
     * 其余按进程名；按占用降序，前几名的 PID 进候选池。没有可解析的进程行时沿用上一份并标记错误。
     */
    fun parseCandidates(out: String): UsageSnapshot {
        val now = System.currentTimeMillis()
        // Splitting at lines that start with Tasks: and taking the last non-blank chunk keeps only
        // the final frame; output without that header is treated as one chunk.
        val block = out.split(Regex("(?m)^Tasks:")).lastOrNull { it.isNotBlank() }.orEmpty()
        // Per-group totals that are added up row by row.
        class G(val label: String, val isApp: Boolean) {
            val pids = ArrayList<Int>(); var cpu = 0f; var mem = 0f; var rss = 0L
        }
        val groups = LinkedHashMap<String, G>()
        block.lineSequence().forEach { line ->
            // 列：0=PID、1=USER、5=RES、8=%CPU、9=%MEM，第 11 列起为进程名
            val f = line.trim().split(Regex("\\s+"))
            // Header and summary lines are dropped here or by the PID and %CPU parses.
            if (f.size < 12) return@forEach
            val pid = f[0].toIntOrNull() ?: return@forEach
            val cpu = f[8].toFloatOrNull() ?: return@forEach
            val name = f[11]
            // Skips top itself and bracketed kernel threads.
            if (name == "top" || name.startsWith("[")) return@forEach
            val isApp = f[1].startsWith("u0_a")
            // "com.x:remote" merges into "com.x"; "/system/bin/foo" becomes "foo".
            val label = if (isApp) name.substringBefore(':') else name.substringAfterLast('/')
            // The proc: prefix keeps a native process apart from an app with the same label.
            val g = groups.getOrPut(if (isApp) label else "proc:$label") { G(label, isApp) }
            g.pids.add(pid); g.cpu += cpu; g.mem += f[9].toFloatOrNull() ?: 0f; g.rss += AllAppsSampler.parseSizeKb(f[5])
        }
        // Keeps the old items and leaves candidatePids unchanged.
        if (groups.isEmpty()) return lastUsage.copy(error = "top 未解析到进程", sampledAt = now)
        val items = groups.map { (key, g) -> AppUsage(key, g.label, g.isApp, g.pids.size, g.cpu, g.mem, g.pids, g.rss) }
            .sortedWith(ParseCandidatesComparator())
        // PIDs are taken in app order up to 24, so the last app in range may contribute only some
        // of its PIDs.
        candidatePids = items.take(CANDIDATE_APPS).flatMap { it.pids }.take(MAX_PIDS)
        return UsageSnapshot(items, sampledAt = now).also { lastUsage = it }
    }

    /**
     * Lines before the first marker are dropped, a repeated section name overwrites the earlier
     * one, and a marker with no lines (such as END) maps to an empty string.
     */
    private fun sections(out: String): Map<String, String> {
        val map = HashMap<String, String>()
        var cur: String? = null
        val buf = StringBuilder()
        for (line in out.lineSequence()) {
            val m = MARK.matchEntire(line.trim())
            if (m == null) { if (cur != null) buf.append(line).append('\n'); continue }
            // The finished section is stored before the buffer is reset for the next marker.
            cur?.let { map[it] = buf.toString() }
            buf.setLength(0)
            cur = m.groupValues[1]
        }
        // Flushes the last open section, which has no marker after it.
        cur?.let { map[it] = buf.toString() }
        return map
    }

    /** /proc/stat 的 cpu 行 → [忙碌 ticks, 总 ticks]；总数取前 8 列，空闲 = idle + iowait */
    private fun parseStat(text: String): Map<String, LongArray> {
        val map = LinkedHashMap<String, LongArray>()
        text.lineSequence().forEach { l ->
            val f = l.trim().split(Regex("\\s+"))
            // A blank line splits to "" and is skipped here.
            if (!f[0].startsWith("cpu")) return@forEach
            val n = f.drop(1).take(8).mapNotNull { it.toLongOrNull() }
            // At least five numbers are needed so idle (index 3) and iowait (index 4) exist.
            if (n.size < 5) return@forEach
            val total = n.sum()
            // Example: [100,0,50,800,50,0,0,0] gives a total of 1000 and busy = 1000 - 800 - 50 =
            // 150.
            map[f[0]] = longArrayOf(total - n[3] - n[4], total)
        }
        return map
    }

    /** "pid (comm) S ..." → (pid, comm, 右括号之后的数值列；状态列记 0) */
    private fun statFields(line: String): Triple<Int, String, List<Long>>? {
        // First '(' and last ')' are used, so a comm containing spaces or ')' still parses.
        val lp = line.indexOf('(')
        val rp = line.lastIndexOf(')')
        if (lp <= 0 || rp <= lp) return null
        val id = line.substring(0, lp).trim().toIntOrNull() ?: return null
        // Non-numeric fields such as the state letter become 0, which keeps the indices aligned.
        val v = line.substring(rp + 1).trim().split(Regex("\\s+")).map { it.toLongOrNull() ?: 0L }
        // At least 13 values, so callers can read indices 11 and 12.
        if (v.size < 13) return null
        return Triple(id, line.substring(lp + 1, rp), v)
    }

    /** cpu* 温区取最大值；大于 1000 的按毫摄氏度换算 */
    private fun parseTemp(text: String): Float? {
        val max = text.lineSequence().mapNotNull { l ->
            if (!l.substringBefore('=').trim().lowercase().startsWith("cpu")) return@mapNotNull null
            l.substringAfter('=', "").trim().toLongOrNull()?.takeIf { it > 0 }
        }.maxOrNull() ?: return null
        // 45000 becomes 45.0 °C, while 45 is taken as °C already.
        return if (max > 1000) max / 1000f else max.toFloat()
    }

    private fun parseMemory(mem: String, zram: String): MemoryStats? {
        val kb = mem.lineSequence().associate { l ->
            l.substringBefore(':').trim() to (l.substringAfter(':', "").trim().substringBefore(' ').toLongOrNull() ?: 0L)
        }
        // Without a positive MemTotal the caller keeps the previous memory stats.
        val total = kb["MemTotal"]?.takeIf { it > 0 } ?: return null
        val zl = zram.lines()
        // comp_algorithm marks the active algorithm in brackets: "lzo [lz4] zstd" gives "lz4".
        val algo = zl.firstNotNullOfOrNull { Regex("\\[([^]]+)]").find(it)?.groupValues?.get(1) } ?: ""
        // mm_stat: orig_data compr_data mem_used ...
        val mm = zl.firstOrNull { !it.contains('[') && it.isNotBlank() }?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toLongOrNull() }.orEmpty()
        return MemoryStats(total, kb["MemAvailable"] ?: 0L, kb["SwapTotal"] ?: 0L, kb["SwapFree"] ?: 0L,
            mm.getOrElse(0) { 0L }, mm.getOrElse(1) { 0L }, mm.getOrElse(2) { 0L }, algo)
    }

    /** 电池 sysfs：temp 为 0.1°C，电压 µV，电流 µA，容量 µAh；capacity 与 status 都读不到时返回 null */
    private fun parseBattery(text: String): BatteryStats? {
        // Missing files give empty values, which the numeric parses below turn into null.
        val v = text.lineSequence().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=').trim() }
        val cap = v["capacity"]?.toIntOrNull()
        val status = v["status"].orEmpty()
        if (cap == null && status.isEmpty()) return null
        // µV to V, and on the next line µA to mA.
        val volt = v["voltage_now"]?.toLongOrNull()?.let { it / 1_000_000f }
        val cur = v["current_now"]?.toLongOrNull()?.let { it / 1000f }
        return BatteryStats(
            capacity = cap,
            status = status,
            tempC = v["temp"]?.toIntOrNull()?.let { it / 10f },
            voltageV = volt,
            currentMa = cur,
            powerW = if (volt != null && cur != null) volt * kotlin.math.abs(cur) / 1000f else null,
            health = v["health"].orEmpty(),
            cycleCount = v["cycle_count"]?.toIntOrNull(),
            fullMah = v["charge_full"]?.toLongOrNull()?.let { (it / 1000).toInt() },
            designMah = v["charge_full_design"]?.toLongOrNull()?.let { (it / 1000).toInt() },
            technology = v["technology"].orEmpty(),
        )
    }

    /** 有读写的 App，按读写合计降序 */
    private fun buildDisk(apps: List<DiskApp>): List<DiskApp> =
        apps.filter { it.readBps + it.writeBps > 0 }.sortedWith(DiskRateDescending())

    /** 按最高频分档：最低为小核、最高为大核、其余为中核（多于一档中核时带序号） */
    private fun tierLabel(max: Long, tiers: List<Long>): String = when {
        // Example tiers [1800000, 2400000, 3000000] label those cores 小核, 中核 and 大核; with four
        // tiers, the second and third become 中核1 and 中核2, numbered by their position in the
        // ascending list.
        max <= 0 || tiers.size < 2 -> "核心"
        max == tiers.first() -> "小核"
        max == tiers.last() -> "大核"
        tiers.size > 3 -> "中核${tiers.indexOf(max)}"
        else -> "中核"
    }

    /**
     * Appends the new value and keeps the last HISTORY entries, so at 60 entries the oldest is
     * dropped.
     */
    private fun hist(old: List<Float>?, v: Float): List<Float> = (old.orEmpty() + v).takeLast(HISTORY)
}

/**
 * Ranks the grouped apps in parseCandidates, which sets the candidate pool order.
 */
private class ParseCandidatesComparator : Comparator<AppUsage> {
    /**
     * Highest percent first, because b is compared before a; equal percents give 0.
     */
    override fun compare(a: AppUsage, b: AppUsage): Int = compareValues(b.percent, a.percent)
}

/**
 * Primary key for ThenByRssDescending when ordering the refreshed candidate apps.
 */
private class ParseFastCompareByDescending : Comparator<AppUsage> {
    override fun compare(a: AppUsage, b: AppUsage): Int {
        // Passing b before a sorts by percent in descending order; ties return 0.
        return compareValues(b.percent, a.percent)
    }
}

/**
 * Orders the merged allApps list.
 */
private class ParseFastSortedByDescending : Comparator<AppUsage> {
    override fun compare(a: AppUsage, b: AppUsage): Int {
        // Descending by percent through swapped arguments; equal percents are left to callers.
        return compareValues(b.percent, a.percent)
    }
}

/**
 * Wraps another comparator and adds an RSS tie-break.
 */
private class ThenByRssDescending(
    private val previous: Comparator<AppUsage>,
) : Comparator<AppUsage> {
    override fun compare(a: AppUsage, b: AppUsage): Int {
        val c = previous.compare(a, b)
        // Larger rssKb comes first, but only when previous reports the two equal.
        if (c != 0) return c
        return compareValues(b.rssKb, a.rssKb)
    }
}

/**
 * Orders the disk app list in buildDisk.
 */
private class DiskRateDescending : Comparator<DiskApp> {
    override fun compare(a: DiskApp, b: DiskApp): Int {
        val sa = a.readBps + a.writeBps
        val sb = b.readBps + b.writeBps
        // Busiest first by combined read and write rate; swapped arguments make it descending.
        return compareValues(sb, sa)
    }
}

/**
 * Orders the thread list before it is cut to MAX_THREADS.
 */
private class ThreadPercentDescending : Comparator<ThreadInfo> {
    /**
     * Threads with the highest percent come first; equal percents compare as 0.
     */
    override fun compare(a: ThreadInfo, b: ThreadInfo): Int = compareValues(b.percent, a.percent)
}
