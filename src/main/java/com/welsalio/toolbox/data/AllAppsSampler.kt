/*
 * Takes one root `top` snapshot of all processes, groups them into rows per app package or per
 * process name, and returns the rows with summed CPU% and RSS. `sample` parses the last frame into
 * per-process records. It then calls `ensureUidMap` to map app UIDs to packages, groups by package
 * or "proc:" name, sums each group, and sorts. The UID→package map and its timestamp live in this
 * singleton and are reused across calls until they are five minutes old.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 全机进程采样：一次 top（2 帧）取各进程的 CPU% 与 RSS，由客户端聚合。
 *  - 只解析最后一帧；USER 列换算为 UID，UID ≥ 10000 时经 `pm list packages -U` 反查包名（缓存 5 分钟）。
 *  - 聚合键：查到包名用包名，否则用 "proc:<进程名>"。
 *  - 结果按 CPU% 降序，同 CPU% 再按 RSS 降序。
 */
object AllAppsSampler {

    data class Row(
        /** 聚合键：有包名用包名，无包名用 "proc:$name"。 */
        val key: String,
        /** 展示名：包名，无包名时为进程名。 */
        val label: String,
        val isApp: Boolean,
        val processCount: Int,
        val percent: Float,
        val rssKb: Long,
        /** 聚合到该行的各 PID。 */
        val pids: List<Int>,
    )

    private val pidPath = Regex("/proc/(\\d+)/stat")

    // top 跑 2 帧、每帧间隔 0.5s，耗时较长，超时设为 20s。
    suspend fun sample(): List<Row> = withContext(Dispatchers.IO) {
        val cmd = "top -b -n 2 -d 0.5 -m 350 -s 9 2>/dev/null"
        val rawRes = RootExecutor.execute(cmd, timeoutMs = 20_000L)
        val raw = (rawRes as? SuResult.Ok)?.stdout
            ?: error("su 执行失败：${(rawRes as SuResult.Err).message}")
        /**
         * Frames begin at lines starting with "Tasks:"; the last non-blank chunk is the final
         * frame, or the only one if top printed just one.
         */
        val block = raw.split(Regex("(?m)^Tasks:")).filter { it.isNotBlank() }.lastOrNull()
            ?: error("top 无输出")

        data class P(val pid: Int, val uid: Int?, val rssKb: Long, val cpu: Float, val name: String)

        val processes = ArrayList<P>(256)
        block.lineSequence().forEach { line ->
            if (line.contains("@@")) return@forEach   // 跳过含 @@ 的行
            // Splitting on whitespace means fewer than 12 fields (headers, blank lines) cannot be
            // a process row.
            val fields = line.trim().split(Regex("\\s+"))
            // 按列取：0=PID、1=USER、5=RES、8=%CPU，第 11 列起为进程名
            if (fields.size < 12) return@forEach
            val pid = fields[0].toIntOrNull() ?: return@forEach
            val cpu = fields[8].toFloatOrNull() ?: return@forEach
            // Only the first word of the command is kept, e.g. "com.foo:remote --x" becomes
            // "com.foo:remote".
            val name = fields.drop(11).joinToString(" ").trim().substringBefore(' ')
            if (name.isEmpty() || name == "top" || name.startsWith("[")) return@forEach   // 跳过 top 自身与内核线程
            val uid = parseUid(fields[1])
            val rssKb = parseSizeKb(fields[5])
            processes.add(P(
                pid = pid, uid = uid,
                rssKb = rssKb,
                cpu = cpu, name = name,
            ))
        }
        if (processes.isEmpty()) error("top 未解析到进程")

        // UID→包名：只对应用 UID（≥ 10000）反查。
        val uidToPkg = ensureUidMap()

        data class Agg(val label: String, val isApp: Boolean, val pids: MutableList<Int>)

        val groups = LinkedHashMap<String, Agg>()
        processes.forEach { p ->
            val pkg: String? = if (p.uid != null && p.uid >= 10000) uidToPkg[p.uid] else null
            val key = pkg ?: "proc:${p.name}"
            groups.getOrPut(key) { Agg(label = pkg ?: p.name, isApp = pkg != null, pids = ArrayList()) }.pids.add(p.pid)
        }
        /**
         * If a PID appears twice in the frame, the later record wins here, while both entries stay
         * in the group's PID list.
         */
        val byPid = processes.associateBy { it.pid }
        val snapRows = groups.map { (key, g) ->
            var cpu = 0f
            var rss = 0L
            for (pid in g.pids) {
                val p = byPid[pid] ?: continue
                cpu += p.cpu
                rss += p.rssKb
            }
            Row(key = key, label = g.label, isApp = g.isApp,
                processCount = g.pids.size, percent = cpu, rssKb = rss, pids = g.pids)
        }
        /**
         * Rows with 5.0% and 5.0% are ordered by RSS, so 800000 KiB comes before 1200 KiB.
         */
        snapRows.sortedWith(compareByDescending<Row> { it.percent }.thenByDescending { it.rssKb })
    }

    /** 大小解析为 KiB：G→×1024²，M→×1024，B→÷1024，K 或无单位按 KiB。 */
    internal fun parseSizeKb(s: String): Long {
        // A value with no leading number, such as "abc", yields 0. Examples: "1.5G" gives 1572864,
        // "512M" gives 524288, "2048B" gives 2.
        val t = s.trim(); val num = t.dropLastWhile { it.isLetter() }.toDoubleOrNull() ?: return 0L
        return when (t.lastOrNull()?.uppercaseChar()) { 'G' -> (num * 1024 * 1024).toLong(); 'M' -> (num * 1024).toLong(); 'B' -> (num / 1024).toLong(); else -> num.toLong() }
    }

    /**
     * UID→包名。`pm list packages -U` 一次取全，缓存 5 分钟。
     */
    private var uidToPkg: Map<Int, String> = emptyMap()
    private var uidMapAt: Long = 0L
    private suspend fun ensureUidMap(): Map<Int, String> {
        val now = System.currentTimeMillis()
        // An empty map always forces a new query, even when the stored timestamp is recent.
        if (now - uidMapAt < 300_000L && uidToPkg.isNotEmpty()) return uidToPkg
        val res = RootExecutor.execute("pm list packages -U", timeoutMs = 12_000L)
        // A failed query returns the previous map, which may be stale or empty.
        if (res !is SuResult.Ok) return uidToPkg // 失败保留旧缓存
        val m = HashMap<Int, String>()
        res.stdout.lineSequence().forEach { line ->
            val pkg = line.substringAfter("package:", "").trim().substringBefore(' ')
            val uid = line.substringAfter("uid:", "").trim().toIntOrNull() ?: return@forEach
            if (pkg.isEmpty()) return@forEach
            // 多个包共享同一 uid 时取最短包名
            val cur = m[uid]
            // Equal lengths keep the first package seen.
            if (cur == null || pkg.length < cur.length) m[uid] = pkg
        }
        // An empty result leaves both the old map and its timestamp untouched.
        if (m.isNotEmpty()) { uidToPkg = m; uidMapAt = now }
        return uidToPkg
    }

    /** root→0、system→1000、shell→2000、"u0_aN"→10000+N、"u0_iN"→90000+N、纯数字→该数，其余为 null。 */
    private fun parseUid(user: String): Int? {
        if (user == "root") return 0
        if (user == "system") return 1000
        if (user == "shell") return 2000
        // "u0_a123" gives 10123, and "u0_a" gives null. Prefixes for other users, such as
        // "u10_a5", fall through to null.
        if (user.startsWith("u0_a")) return 10000 + (user.removePrefix("u0_a").toIntOrNull() ?: return null)
        if (user.startsWith("u0_i")) return 90000 + (user.removePrefix("u0_i").toIntOrNull() ?: return null)
        // An empty string passes all{}, but toIntOrNull returns null for it.
        if (user.all { it.isDigit() }) return user.toIntOrNull()
        return null
    }

}
