/*
 * Reads CPU policy and memory-bus frequency tables through a root shell, and edits three
 * sched_optimizer config files: scene_freqs.conf, scene_cpuset.conf and game_groups.conf. Each
 * editing method reads the current file through RootExecutor, rebuilds its lines in memory and
 * passes the whole new text to writeConf. game_groups.conf holds pipe-separated records whose
 * first field (group, profile, isolation, game) selects the line's layout. saveSystemConfig holds
 * writeLock across two unlocked helpers, because a kotlinx Mutex is not reentrant. The cpuset
 * saves also push their values into /dev/cpuset right after the file is written.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.CpuFreqBounds
import com.welsalio.toolbox.data.model.DeviceFreqs
import com.welsalio.toolbox.data.model.MemFreqs
import com.welsalio.toolbox.data.model.MemLevel
import com.welsalio.toolbox.data.model.SocCpuset
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Root-backed SoC reads and edits of the sched_optimizer module configs.
 * Every config write goes to config/ and its webroot/ copy under one lock.
 */
object SocController {

    /**
     * Holds the system= line that saveSystemFreqs and saveSystemFreqsUnlocked rewrite; every other
     * line is passed through unchanged.
     */
    private const val SCENE_FREQS = "/data/adb/modules/sched_optimizer/config/scene_freqs.conf"
    /**
     * Rewritten whole on each cpuset save, with a header, a topapp= line and a background= line.
     */
    private const val SCENE_CPUSET = "/data/adb/modules/sched_optimizer/config/scene_cpuset.conf"
    // webroot/ copies of the module configs
    private const val SCENE_FREQS_COPY = "/data/adb/modules/sched_optimizer/webroot/scene_freqs.conf"
    private const val SCENE_CPUSET_COPY = "/data/adb/modules/sched_optimizer/webroot/scene_cpuset.conf"
    /**
     * Pipe-separated records: group|id|name|mode, profile|id|state|cores|..., isolation|id|cpus
     * and game|pkg|name|groupId.
     */
    private const val GAME_GROUPS = "/data/adb/modules/sched_optimizer/config/game_groups.conf"
    private const val GAME_GROUPS_COPY = "/data/adb/modules/sched_optimizer/webroot/game_groups.conf"
    /**
     * Read together with DDR_FREQ_SYSFS by readMemFreqs; a missing or empty LLCC table does not
     * fail the read.
     */
    private const val LLCC_FREQ_SYSFS = "/sys/devices/system/cpu/bus_dcvs/LLCC/available_frequencies"
    private const val DDR_FREQ_SYSFS = "/sys/devices/system/cpu/bus_dcvs/DDR/available_frequencies"
    /**
     * Not reentrant: code already inside withLock must call the Unlocked helpers, because taking
     * the lock again from the same coroutine would suspend forever.
     */
    private val writeLock = Mutex()

    /**
     * 按 policy 读取 cpuinfo_max_freq 与可用频率表；最低上限的频域视为小核，最高的视为大核。
     * 返回 null ⇒ su 不可用/读取失败/无数据。
     */
    suspend fun readDeviceFreqs(): DeviceFreqs? {
        // Prints one "max<TAB>freqs" line per policy directory. A policy with no
        // available-frequency list prints nothing, and an unreadable max is printed empty, which
        // the parse below then drops.
        val r = RootExecutor.execute(
            "for p in /sys/devices/system/cpu/cpufreq/policy*; do " +
            "[ -d \"\$p\" ] || continue; " +
            "max=; freqs=; " +
            "read -r max < \"\$p/cpuinfo_max_freq\" 2>/dev/null; " +
            "read -r freqs < \"\$p/scaling_available_frequencies\" 2>/dev/null; " +
            "[ -n \"\$freqs\" ] && printf '%s\\t%s\\n' \"\$max\" \"\$freqs\"; " +
            "done"
        )
        if (r !is SuResult.Ok) return null
        // Example: "2016000\t300000 691200 2016000" parses to (2016000, [300000, 691200,
        // 2016000]); non-numeric tokens, zeros and duplicates are removed, and the list is sorted
        // ascending.
        val list = r.stdout.lineSequence().mapNotNull { line ->
            val parts = line.split('\t', limit = 2)
            if (parts.size != 2) return@mapNotNull null
            val max = parts[0].trim().toLongOrNull() ?: return@mapNotNull null
            val freqs = parts[1].trim().split(Regex("\\s+"))
                .mapNotNull { it.toLongOrNull() }
                .filter { it > 0L }
                .distinct()
                .sorted()
            // A pair is dropped when its max is not positive or it has no usable frequency left.
            if (max <= 0L || freqs.isEmpty()) null else max to freqs
        }.toList()
        if (list.isEmpty()) return null
        // Example: policies with maxima 1804800, 2419200 and 3187200 give small = first table and
        // big = third; middle clusters are not returned. With a single policy, small and big are
        // the same list.
        val smallFreqs = list.minByOrNull { it.first }?.second ?: emptyList()
        val bigFreqs = list.maxByOrNull { it.first }?.second ?: emptyList()
        return DeviceFreqs(small = smallFreqs, big = bigFreqs)
    }

    /**
     * Builds a level table: level 0 is a placeholder with both rates 0, and levels 1..n follow the
     * DDR steps in ascending order. Returns null only when the DDR list is empty.
     */
    suspend fun readMemFreqs(): MemFreqs? {
        val ddr = readFreqList(DDR_FREQ_SYSFS)
        if (ddr.isEmpty()) return null
        val llcc = readFreqList(LLCC_FREQ_SYSFS)
        // Capacity is one more than the DDR count to fit the level-0 placeholder.
        val levels = ArrayList<MemLevel>(ddr.size + 1)
        levels.add(MemLevel(level = 0, ddrKhz = 0L, llccKhz = 0L))
        ddr.forEachIndexed { index, ddrFreq ->
            // LLCC has fewer steps than DDR on some SoCs: reuse its top step
            val llccFreq = llcc.getOrElse(index.coerceAtMost(llcc.lastIndex)) { 0L }
            levels.add(MemLevel(level = index + 1, ddrKhz = ddrFreq, llccKhz = llccFreq))
        }
        return MemFreqs(levels)
    }

    /**
     * Splits on whitespace and keeps positive, distinct numbers in ascending order; a failed read
     * gives an empty list, just as an empty file does.
     */
    private suspend fun readFreqList(path: String): List<Long> {
        return when (val r = RootExecutor.readFile(path)) {
            is SuResult.Ok -> r.stdout.split(Regex("\\s+"))
                .mapNotNull { it.toLongOrNull() }
                .filter { it > 0L }
                .distinct()
                .sorted()
            is SuResult.Err -> emptyList()
        }
    }

    /**
     * Validation comes first, so a bad cpuset writes nothing. The file is written before the live
     * apply, so if the apply fails the config stays saved and the failure message says so.
     */
    suspend fun saveSceneCpuset(cpuset: SocCpuset): Result<String> = writeLock.withLock {
        if (!isCpuSet(cpuset.topApp) || !isCpuSet(cpuset.background)) {
            return Result.failure(IllegalArgumentException("cpuset 格式错误"))
        }
        val conf = "# 场景 cpuset 配置\n" +
            "topapp=${cpuset.topApp}\n" +
            "background=${cpuset.background}\n"
        writeConf(SCENE_CPUSET, SCENE_CPUSET_COPY, conf).onFailure { return Result.failure(it) }
        // The top-app value also goes to foreground and foreground_window. Because of the &&
        // chain, the first failed echo stops the rest. Once isCpuSet has passed, the values hold
        // only digits, hyphens, commas and whitespace around them.
        val applyCmd =
            "echo '${cpuset.topApp}' > /dev/cpuset/top-app/cpus && " +
                "echo '${cpuset.topApp}' > /dev/cpuset/foreground/cpus && " +
                "echo '${cpuset.topApp}' > /dev/cpuset/foreground_window/cpus && " +
                "echo '${cpuset.background}' > /dev/cpuset/background/cpus"
        return when (val r = RootExecutor.execute(applyCmd)) {
            is SuResult.Ok -> Result.success("保存成功，cpuset 已立即应用")
            is SuResult.Err -> Result.failure(
                IllegalStateException("配置已保存，但 cpuset 应用失败：${r.message}")
            )
        }
    }

    /**
     * Frequencies are saved first. If that fails, the cpuset is untouched; if the cpuset step then
     * fails, the new frequency line stays on disk. Both steps run under a single acquisition of
     * the lock.
     */
    suspend fun saveSystemConfig(bounds: CpuFreqBounds, cpuset: SocCpuset): Result<String> = writeLock.withLock {
        saveSystemFreqsUnlocked(bounds).onFailure { return Result.failure(it) }
        return saveSceneCpusetUnlocked(cpuset)
    }

    /**
     * Same steps as saveSystemFreqs without taking writeLock; callers must already hold it.
     */
    private suspend fun saveSystemFreqsUnlocked(bounds: CpuFreqBounds): Result<String> {

        // A zero or negative bound counts as unset and skips the check, so smallMin=1800000 with
        // smallMax=0 passes.
        if (bounds.smallMin > 0 && bounds.smallMax > 0 && bounds.smallMin > bounds.smallMax) {
            return Result.failure(IllegalArgumentException("小核最低频率不能高于最高"))
        }
        if (bounds.bigMin > 0 && bounds.bigMax > 0 && bounds.bigMin > bounds.bigMax) {
            return Result.failure(IllegalArgumentException("大核最低频率不能高于最高"))
        }
        // If the file cannot be read, the method returns a failure and writes nothing; it never
        // creates the file.
        val current = when (val r = RootExecutor.readFile(SCENE_FREQS)) {
            is SuResult.Ok -> r.stdout
            is SuResult.Err -> return Result.failure(IllegalStateException("读取 scene_freqs.conf 失败：${r.message}"))
        }
        val lines = current.lineSequence().toMutableList()
        // Removes every system= line, indented ones included, so exactly one remains after the
        // append.
        lines.removeAll { it.trim().startsWith("system=") }
        // Example: bounds (300000, 1800000, 0, 0) become "system=300000,1800000,0,0", placed as
        // the last line.
        lines.add("system=${bounds.smallMin},${bounds.smallMax},${bounds.bigMin},${bounds.bigMax}")
        val content = lines.joinToString("\n") + "\n"
        return writeConf(SCENE_FREQS, SCENE_FREQS_COPY, content)
    }

    /**
     * Mirrors saveSceneCpuset without the lock; only the success message differs.
     */
    private suspend fun saveSceneCpusetUnlocked(cpuset: SocCpuset): Result<String> {
        if (!isCpuSet(cpuset.topApp) || !isCpuSet(cpuset.background)) {
            return Result.failure(IllegalArgumentException("cpuset 格式错误"))
        }
        val conf = "# 场景 cpuset 配置\n" +
            "topapp=${cpuset.topApp}\n" +
            "background=${cpuset.background}\n"
        writeConf(SCENE_CPUSET, SCENE_CPUSET_COPY, conf).onFailure { return Result.failure(it) }
        val applyCmd =
            "echo '${cpuset.topApp}' > /dev/cpuset/top-app/cpus && " +
                "echo '${cpuset.topApp}' > /dev/cpuset/foreground/cpus && " +
                "echo '${cpuset.topApp}' > /dev/cpuset/foreground_window/cpus && " +
                "echo '${cpuset.background}' > /dev/cpuset/background/cpus"
        return when (val r = RootExecutor.execute(applyCmd)) {
            is SuResult.Ok -> Result.success("保存成功，系统配置已立即应用")
            is SuResult.Err -> Result.failure(
                IllegalStateException("配置已保存，但 cpuset 应用失败：${r.message}")
            )
        }
    }

    /**
     * Each comma-separated piece, once trimmed, must be a number or a number-number range. For
     * example, "0-3,7" passes, while "0-3,,7" fails on its empty piece and a blank value fails
     * outright.
     */
    private fun isCpuSet(value: String): Boolean {
        if (value.isBlank()) return false
        return value.split(',').all { it.trim().matches(Regex("\\d+(?:-\\d+)?")) }
    }

    /**
     * Replaces the system=min,max,bigmin,bigmax line in scene_freqs.conf (moved to the end)
     * and writes it back with all other lines kept.
     */
    suspend fun saveSystemFreqs(bounds: CpuFreqBounds): Result<String> = writeLock.withLock {
        if (bounds.smallMin > 0 && bounds.smallMax > 0 && bounds.smallMin > bounds.smallMax) {
            return Result.failure(IllegalArgumentException("小核最低频率不能高于最高"))
        }
        if (bounds.bigMin > 0 && bounds.bigMax > 0 && bounds.bigMin > bounds.bigMax) {
            return Result.failure(IllegalArgumentException("大核最低频率不能高于最高"))
        }
        // A read failure returns before any write, so the file is left as it was.
        val current = when (val r = RootExecutor.readFile(SCENE_FREQS)) {
            is SuResult.Ok -> r.stdout
            is SuResult.Err -> return Result.failure(IllegalStateException("读取 scene_freqs.conf 失败：${r.message}"))
        }
        val lines = current.lineSequence().toMutableList()
        lines.removeAll { it.trim().startsWith("system=") }
        lines.add("system=${bounds.smallMin},${bounds.smallMax},${bounds.bigMin},${bounds.bigMax}")
        val content = lines.joinToString("\n") + "\n"
        return writeConf(SCENE_FREQS, SCENE_FREQS_COPY, content)
    }

    /**
     * Writes whatever values the default CpuFreqBounds() carries, with the same lock, checks and
     * rewrite as a normal save.
     */
    suspend fun resetSystemFreqs(): Result<String> =
        saveSystemFreqs(CpuFreqBounds())

    /**
     * Writes the small/big core frequency bounds into the profile| line of (groupId, state);
     * all other lines stay as they are. A bound of 0 skips the min > max check for that side.
     */
    suspend fun saveGroupFreq(
        groupId: String,
        state: String,
        smallMin: Long,
        smallMax: Long,
        bigMin: Long,
        bigMax: Long,
    ): Result<String> = writeLock.withLock {
        // Zero means unset, as in the system bounds: the min > max check runs only when both sides
        // of a pair are positive.
        if (smallMin > 0 && smallMax > 0 && smallMin > smallMax) {
            return Result.failure(IllegalArgumentException("小核最低频率不能高于最高"))
        }
        if (bigMin > 0 && bigMax > 0 && bigMin > bigMax) {
            return Result.failure(IllegalArgumentException("大核最低频率不能高于最高"))
        }
        val lines = readGroupLines()
            ?: return Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
        var found = false
        val newLines = lines.map { line ->
            if (line.startsWith("profile|$groupId|$state|")) {
                val fields = line.split("|")
                // Profile lines need at least 9 fields; lines with 11+ keep the big-core bounds further back
                if (fields.size >= 9) {
                    // map visits every line, so each long-enough matching profile line is
                    // rewritten, not only the first.
                    found = true
                    val modified = fields.toMutableList()
                    modified[4] = smallMin.toString()
                    modified[5] = smallMax.toString()
                    if (fields.size >= 11) { // [8]=bigMin [9]=bigMax
                        modified[8] = bigMin.toString()
                        modified[9] = bigMax.toString()
                    } else {                 // [6]=bigMin [7]=bigMax
                        modified[6] = bigMin.toString()
                        modified[7] = bigMax.toString()
                    }
                    modified.joinToString("|")
                } else line
            } else line
        }
        // The method also fails when matching lines exist but are all shorter than 9 fields;
        // nothing is written in that case.
        if (!found) {
            return Result.failure(IllegalStateException("该档位尚无配置，无法应用频率"))
        }
        val content = newLines.joinToString("\n") + "\n"
        return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
    }

    /**
     * Writes the core list for one (groupId, state) into field 3 of its profile| line (comma-joined).
     * The group's isolation line is replaced by isoCpus, added when absent, and removed when isoCpus is empty.
     */
    suspend fun saveGroupCore(
        groupId: String,
        state: String,
        cpus: List<Int>,
        isoCpus: List<Int>,
    ): Result<String> = writeLock.withLock {
        val lines = readGroupLines()
            ?: return Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
        // Duplicates are removed and the list sorted, so [4, 2, 2] is written as "2,4"; an empty
        // list leaves field 3 empty.
        val cores = cpus.distinct().sorted()
        val iso = isoCpus.distinct().sorted()
        var found = false
        val newLines = mutableListOf<String>()
        var foundIsolation = false
        for (line in lines) {
            if (line.startsWith("profile|$groupId|$state|")) {
                val fields = line.split("|")
                // Profile lines need at least 9 fields
                if (fields.size >= 9) {
                    found = true
                    val modified = fields.toMutableList()
                    modified[3] = cores.joinToString(",")
                    newLines.add(modified.joinToString("|"))
                    // Skips the fallthrough add below, so the original line is not also kept.
                    continue
                }
                // A matching line with fewer than 9 fields is copied unchanged and does not set
                // found.
                newLines.add(line)
            } else if (line.startsWith("isolation|$groupId|")) {
                // Replace with the new isolation set; drop the line when it is empty
                if (iso.isNotEmpty()) {
                    newLines.add("isolation|$groupId|" + iso.joinToString(","))
                }
                // Each existing isolation line of the group is replaced in place, or dropped when
                // iso is empty; this flag stops a second copy being appended below.
                foundIsolation = true
            } else {
                newLines.add(line)
            }
        }
        // This runs after the loop, so a missing profile also discards the isolation change:
        // nothing is written.
        if (!found) {
            return Result.failure(IllegalStateException("该档位尚无配置，无法应用核心分配"))
        }
        // When the group had no isolation line, the new one is appended at the end of the file.
        if (iso.isNotEmpty() && !foundIsolation) {
            newLines.add("isolation|$groupId|" + iso.joinToString(","))
        }
        val content = newLines.joinToString("\n") + "\n"
        return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
    }

    /**
     * Writes the memory level into the last field of the profile| line of (groupId, state).
     */
    suspend fun saveGroupMem(groupId: String, state: String, memLevel: Int): Result<String> =
        writeLock.withLock {
            val lines = readGroupLines()
                ?: return Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
            var found = false
            val newLines = lines.map { line ->
                if (line.startsWith("profile|$groupId|$state|")) {
                    val fields = line.split("|").toMutableList()
                    if (fields.size >= 9) {
                        found = true
                        // Writes into whatever field is last. On a 9-field line that is field 8;
                        // on longer lines it is the final field. The level is written as given,
                        // without a range check here.
                        fields[fields.lastIndex] = memLevel.toString()
                        fields.joinToString("|")
                    } else line
                } else line
            }
            if (!found) {
                return Result.failure(IllegalStateException("该档位尚无配置，无法应用内存档位"))
            }
            val content = newLines.joinToString("\n") + "\n"
            return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
        }

    /** Add a game: append `game|pkg|name|groupId`, replacing any earlier rule for the same package. */
    suspend fun addGame(groupId: String, name: String, pkg: String): Result<String> =
        writeLock.withLock {
            // A letter must be followed by at least one more allowed character, so "a" fails and
            // "com.x" passes.
            if (!Regex("[A-Za-z][A-Za-z0-9_.]+").matches(pkg)) {
                return Result.failure(IllegalArgumentException("包名非法（需字母开头，仅含字母/数字/./_）"))
            }
            // `|` is the field separator and would break the rule line
            if (name.isBlank() || name.contains('|')) {
                return Result.failure(IllegalArgumentException("游戏名非法（不能为空或含 |）"))
            }
            // The file is read only after both inputs pass, so bad input costs no root call.
            val lines = readGroupLines()
                ?: return Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
            // Target group must exist
            if (lines.none { it.startsWith("group|$groupId|") }) {
                return Result.failure(IllegalStateException("游戏组不存在：$groupId"))
            }
            // Same pkg re-binding: remove old rule first, then append (parsed by pkg, not substring)
            val kept = lines.filterNot {
                it.startsWith("game|") && it.split("|").getOrNull(1) == pkg
            }.toMutableList()
            // Example: pkg "com.x", name "X" and group "g" append "game|com.x|X|g" as the last
            // line.
            kept.add("game|$pkg|$name|$groupId")
            val content = kept.joinToString("\n") + "\n"
            return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
        }

    /** Remove a game: delete the game| rule line of this package in this group. */
    suspend fun removeGame(groupId: String, pkg: String): Result<String> =
        writeLock.withLock {
            val lines = readGroupLines()
                ?: return Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
            // Compare fields instead of substrings. game|pkg|name|groupId
            val kept = lines.filterNot {
                // Only the package (field 1) and group (field 3) must both match; a rule binding
                // the same package to another group is kept.
                it.startsWith("game|") &&
                    it.split("|").getOrNull(1) == pkg &&
                    it.split("|").getOrNull(3) == groupId
            }
            // An unchanged line count means no rule matched, and the method fails without writing.
            if (kept.size == lines.size) {
                return Result.failure(IllegalStateException("未找到该游戏"))
            }
            val content = kept.joinToString("\n") + "\n"
            return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
        }

    /** Create a new game group: append group|id|name|fixed plus a default fixed profile. */
    suspend fun addGroup(name: String): Result<String> = writeLock.withLock {
        // The trimmed name serves as both the group id and its display name.
        val groupName = name.trim()
        if (groupName.isEmpty() || groupName.contains('|')) {
            return Result.failure(IllegalArgumentException("组名非法（不能为空或含 |）"))
        }
        val lines = readGroupLines() ?: return@withLock Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
        // The group id is the trimmed name
        if (lines.any { it.startsWith("group|$groupName|") }) {
            return@withLock Result.failure(IllegalArgumentException("游戏组已存在：$groupName"))
        }
        // A new group starts in fixed mode with one 9-field profile (cores 1,2,4, all other values
        // 0), so later frequency saves use fields 6-7 for its big bounds.
        val newLines = lines.toMutableList().apply {
            add("group|$groupName|$groupName|fixed")
            add("profile|$groupName|fixed|1,2,4|0|0|0|0|0")
        }
        val content = newLines.joinToString("\n") + "\n"
        return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
    }

    /** Delete a game group: drop its group/profile/isolation lines and games bound to it. */
    suspend fun deleteGroup(id: String): Result<String> = writeLock.withLock {
        val lines = readGroupLines() ?: return@withLock Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
        // Group, profile and isolation lines are matched by prefix with a trailing pipe; game
        // lines are matched by an exact field 3, so group "a" does not remove games of group "ab".
        val kept = lines.filterNot {
            it.startsWith("group|$id|") ||
                it.startsWith("profile|$id|") ||
                it.startsWith("isolation|$id|") ||
                (it.startsWith("game|") && it.split("|").getOrNull(3) == id)
        }
        // Fails only when no line at all was removed, which includes the case of no group line and
        // no bound games.
        if (kept.size == lines.size) {
            return@withLock Result.failure(IllegalStateException("游戏组不存在：$id"))
        }
        val content = kept.joinToString("\n") + "\n"
        return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
    }

    /**
     * Sets the group's mode (fixed or dynamic) and appends default profiles for states the mode needs.
     */
    suspend fun setGroupMode(id: String, mode: String): Result<String> =
        writeLock.withLock {
            if (mode != "fixed" && mode != "dynamic") {
                return Result.failure(IllegalArgumentException("模式非法：$mode"))
            }
            val lines = readGroupLines() ?: return@withLock Result.failure(IllegalStateException("读取 game_groups.conf 失败"))
            var found = false
            val newLines = lines.map { line ->
                if (line.startsWith("group|$id|")) {
                    // group|id|name|mode
                    val f = line.split("|")
                    // A group line with fewer than 4 fields is left as it is and does not count as
                    // found.
                    if (f.size >= 4) {
                        found = true
                        // The line is rebuilt from its first three fields plus the new mode, so
                        // any fields after the fourth are dropped.
                        listOf(f[0], f[1], f[2], mode).joinToString("|")
                    } else line
                } else line
            }.toMutableList()
            if (!found) {
                return@withLock Result.failure(IllegalStateException("游戏组不存在：$id"))
            }
            // dynamic needs low/normal/warn/burst, fixed needs fixed; existing profile lines are kept, missing ones appended
            val targetStates = if (mode == "dynamic") listOf("low", "normal", "warn", "burst") else listOf("fixed")
            // States are read from field 2 of the group's profile lines. Profiles are never
            // removed, so switching to dynamic keeps an existing fixed profile.
            val existingStates = newLines.filter { it.startsWith("profile|$id|") }
                .mapNotNull { it.split("|").getOrNull(2) }.toSet()
            for (state in targetStates) {
                if (state !in existingStates) {
                    // Example: a fixed group switched to dynamic gets four new lines, for low,
                    // normal, warn and burst, each with cores 1,2,4 and zeros.
                    newLines.add("profile|$id|$state|1,2,4|0|0|0|0|0")
                }
            }
            val content = newLines.joinToString("\n") + "\n"
            return@withLock writeConf(GAME_GROUPS, GAME_GROUPS_COPY, content)
        }

    /** Read game_groups.conf as lines (null means read failure). */
    private suspend fun readGroupLines(): List<String>? =
        when (val r = RootExecutor.readFile(GAME_GROUPS)) {
            is SuResult.Ok -> r.stdout.lineSequence().toList()
            is SuResult.Err -> null
        }

    /** Writes the config and its webroot/ copy. */
    private suspend fun writeConf(configPath: String, copyPath: String, content: String): Result<String> {
        // Both paths go to RootExecutor.writeModuleConf in a single call. Any error becomes a
        // failure carrying the executor's message, and success returns the same fixed text
        // whichever file was written.
        return when (val r = RootExecutor.writeModuleConf(configPath, copyPath, content)) {
            is SuResult.Ok -> Result.success("保存成功，约 2 秒内生效")
            is SuResult.Err -> Result.failure(IllegalStateException("写入失败：${r.message}"))
        }
    }
}
