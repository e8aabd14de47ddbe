/*
 * Stores and inspects per-thread CPU pinning rules for the sched_optimizer module through a root
 * shell. `read` loads the config file and `parse` turns it into rules, while `save` uses
 * `serialize` and writes both the config copy and the webroot copy. `upsert` and `remove` each
 * re-read the whole file, change the list and save it again, matching rules on package plus thread
 * name. `runningThreads` and `appliedThreads` find the package's processes with ps and awk, then
 * read their /proc task entries.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/**
 * 线程锁定规则存储。
 *
 * 行格式：`package|thread_name|cpu_list[|exclusive|bind]`，#注释，线程名可留空。
 * 例：com.x.game|dice_render|12,13,14,15
 *     com.x.game||8,9,10,11        （整个应用全部线程）
 */
object ThreadPinStore {
    val configPath = "/data/adb/modules/sched_optimizer/config/thread_pin.conf"
    private val webrootCopy = "/data/adb/modules/sched_optimizer/webroot/thread_pin.conf"

    suspend fun isAvailable(): Boolean {
        // Only checks that the module directory exists, not that the config file is present.
        val r = RootExecutor.execute("test -d '/data/adb/modules/sched_optimizer' && echo ok")
        return r is SuResult.Ok && r.stdout.contains("ok")
    }

    suspend fun read(): List<ThreadPinRule> {
        // A failed read gives an empty list, the same result as an empty file.
        val content = when (val r = RootExecutor.readFile(configPath)) {
            is SuResult.Ok -> r.stdout
            is SuResult.Err -> return emptyList()
        }
        return parse(content)
    }

    internal fun parse(content: String): List<ThreadPinRule> =
        content.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                val f = line.split('|')
                // Lines with fewer than three fields are dropped silently.
                if (f.size < 3) return@mapNotNull null
                // Invalid, out-of-range and repeated cores are discarded, so "15,3,x,3,20" becomes
                // [3, 15].
                val cpus = f[2].split(',').mapNotNull { it.trim().toIntOrNull() }
                    .filter { it in 0..15 }.distinct().sorted()
                // A line with no usable core is dropped, and any fourth field other than
                // "exclusive" is treated as bind.
                if (cpus.isEmpty()) null else ThreadPinRule(
                    f[0].trim(), f[1].trim(), cpus,
                    exclusive = f.size >= 4 && f[3].trim().equals("exclusive", ignoreCase = true),
                )
            }.toList()

    internal fun serialize(rules: List<ThreadPinRule>): String = buildString {
        // This header starts with '#', so parse skips it on the next read.
        appendLine("# 线程锁定：package|thread_name|cpu_list（线程名留空=全部线程）")
        rules.forEach {
            append(buildString {
                append(it.pkg); append('|'); append(it.thread); append('|')
                append(it.cpus.joinToString(",")); append('|')
                // The mode field is always written, even though parse accepts lines without it.
                append(if (it.exclusive) "exclusive" else "bind")
            }); append('\n')
        }
    }

    suspend fun save(rules: List<ThreadPinRule>): Result<String> {
        val content = serialize(rules)
        // 双写：config/ 与 webroot/ 副本
        return when (val r = RootExecutor.writeModuleConf(configPath, webrootCopy, content)) {
            is SuResult.Ok -> Result.success("已保存，守护约 5 秒内生效")
            is SuResult.Err -> Result.failure(IllegalStateException(r.message))
        }
    }

    /** 新增规则；同包同线程的旧规则被替换。返回是否已双写成功。 */
    suspend fun upsert(rule: ThreadPinRule): Boolean {
        // A rule with the same package and thread is removed first, and the new rule goes last, so
        // edited rules move to the end of the file.
        val updated = read().filterNot { it.pkg == rule.pkg && it.thread == rule.thread } + rule
        return save(updated).isSuccess
    }

    /** 删除规则。返回是否已双写成功。 */
    suspend fun remove(rule: ThreadPinRule): Boolean {
        val updated = read().filterNot { it.pkg == rule.pkg && it.thread == rule.thread }
        return save(updated).isSuccess
    }

    /** 目标应用当前实际线程列表（线程名 + 计数），供 UI 选择。 */
    suspend fun runningThreads(pkg: String): List<RunningThread> {
        if (pkg.isBlank()) return emptyList()
        // 单引号按 shell 规则转义，防止拼接命令
        val safe = pkg.replace("\"", "").replace("'", "'\\''")
        // awk 取 ARGS 以包名开头的进程（含 ":" 子进程）
        val cmd = """
            for p in $(ps -A -o PID,ARGS 2>/dev/null | awk -v p='$safe' 'index(${'$'}2,p)==1 && (length(${'$'}2)==length(p) || substr(${'$'}2,length(p)+1,1)==":") {print ${'$'}1}'); do
              for t in /proc/${'$'}p/task/*/comm; do
                cat "${'$'}t" 2>/dev/null
              done
            done | sort | uniq -c | sort -rn | head -40
        """.trimIndent()
        // The output lists thread names by how many tasks share each name, highest first, limited
        // to 40 names.
        val r = RootExecutor.execute(cmd, timeoutMs = 8000)
        if (r !is SuResult.Ok) return emptyList()
        // "  8 dice_render" → 计数 + 线程名
        return r.stdout.lineSequence().mapNotNull { line ->
            val parts = line.trim().split(Regex("\\s+"), limit = 2)
            // A line such as "  8 dice_render" gives name dice_render with count 8, and a line
            // whose count is not a number is skipped.
            if (parts.size < 2) null else parts[1].trim().takeIf { it.isNotEmpty() }
                ?.let { RunningThread(it, parts[0].toIntOrNull() ?: return@mapNotNull null, -1) }
        }.toList()
    }

    /** 各规则线程当前的实际绑核：("线程名 (tid)", Cpus_allowed_list)。 */
    suspend fun appliedThreads(rules: List<ThreadPinRule>): List<Pair<String, String>> {
        if (rules.isEmpty()) return emptyList()
        val result = mutableListOf<Pair<String, String>>()
        for (rule in rules) {
            // Whole-app rules have no thread name to match, so they are left out.
            if (rule.thread.isBlank()) continue
            // 单引号按 shell 规则转义，防止拼接命令
            val safePkg = rule.pkg.replace("'", "'\\''")
            val safeThread = rule.thread.replace("'", "'\\''")
            // The awk filter matches the package itself or its ":" subprocesses, and head keeps at
            // most six matching tasks per rule.
            val cmd = """
                for p in $(ps -A -o PID,ARGS 2>/dev/null | awk -v p='$safePkg' 'index(${'$'}2,p)==1 && (length(${'$'}2)==length(p) || substr(${'$'}2,length(p)+1,1)==":") {print ${'$'}1}'); do
                  for t in /proc/${'$'}p/task/*; do
                    [ "${'$'}(cat ${'$'}t/comm 2>/dev/null)" = '$safeThread' ] || continue
                    echo "${'$'}(basename ${'$'}t) ${'$'}(grep -m1 Cpus_allowed_list ${'$'}t/status 2>/dev/null | cut -f2)"
                  done
                done | head -6
            """.trimIndent()
            val r = RootExecutor.execute(cmd, timeoutMs = 8000)
            if (r is SuResult.Ok) {
                r.stdout.lineSequence().filter { it.isNotBlank() }.forEach { line ->
                    val parts = line.trim().split(Regex("\\s+"), limit = 2)
                    // A line such as "1234 0-3" becomes ("dice_render (1234)", "0-3").
                    if (parts.size == 2) result.add("${rule.thread} (${parts[0]})" to parts[1])
                }
            }
        }
        return result
    }
}
