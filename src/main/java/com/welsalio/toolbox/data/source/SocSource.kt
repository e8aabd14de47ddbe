/*
 * Reads the sched_optimizer module's config files, calibration JSON and daemon log through root
 * shell reads, and wraps each result in a ModuleState. readAll first checks that the module
 * directory exists, then runs every reader concurrently and assembles one SocState. The readers
 * share no mutable state, only the directory constant. readMemLevel calls readScene itself, so the
 * scene file is read twice during an aggregate read. The line parsers trim lines, skip blank and
 * "#" lines, and drop malformed entries instead of failing the whole read.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.Calibration
import com.welsalio.toolbox.data.model.CpuFreqBounds
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.SocCpuset
import com.welsalio.toolbox.data.model.SocGame
import com.welsalio.toolbox.data.model.SocGameGroup
import com.welsalio.toolbox.data.model.SocMemLevel
import com.welsalio.toolbox.data.model.SocProfile
import com.welsalio.toolbox.data.model.SocState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

/** 只读 SoC 状态读取（sched_optimizer 模块配置与日志）。 */
object SocSource {

    /**
     * The trailing slash is needed because every path below appends a relative name directly to
     * this constant.
     */
    private const val MODULE_DIR = "/data/adb/modules/sched_optimizer/"

    /** 聚合读取：模块未安装时所有字段均为 Missing，否则并发读取各项。 */
    suspend fun readAll(): SocState = coroutineScope {
        // When the directory is absent, no file is read and the same Missing instance fills all
        // seven fields.
        if (!RootExecutor.fileExists(MODULE_DIR)) {
            val missing = ModuleState.Missing("模块未安装")
            SocState(missing, missing, missing, missing, missing, missing, missing)
        } else {
            // Each async is a child of coroutineScope, so the seven readers run concurrently, and
            // an exception thrown by any one cancels the others.
            val s = async { readScene() }
            val c = async { readCalibration() }
            val sc = async { readSceneCpus() }
            val sf = async { readSystemFreqs() }
            val cpuset = async { readSceneCpuset() }
            val gg = async { readGameGroups() }
            val m = async { readMemLevel() }
            // The arguments are positional and must follow SocState's parameter order, in which
            // game groups precede the memory level and the cpuset comes last.
            SocState(s.await(), c.await(), sc.await(), sf.await(), gg.await(), m.await(), cpuset.await())
        }
    }

    /** 当前场景。scene_current.conf 不存在 ⇒ Ready("system")；其他读取失败 ⇒ Error。 */
    suspend fun readScene(): ModuleState<String> {
        val file = "${MODULE_DIR}config/scene_current.conf"
        // Trimming keeps a trailing newline out of the scene name.
        return when (val r = RootExecutor.readFile(file)) {
            is SuResult.Ok -> ModuleState.Ready(r.stdout.trim())
            is SuResult.Err -> {
                // A failed read becomes the default "system" scene only when the file is absent;
                // an existing but unreadable file yields Error with the shell message.
                if (!RootExecutor.fileExists(file)) ModuleState.Ready("system")
                else ModuleState.Error(r.message)
            }
        }
    }

    /** 当前内存档位：场景为 system 时为 Auto，否则取守护日志中最后一条 mem=N 记录。 */
    suspend fun readMemLevel(): ModuleState<SocMemLevel> {
        // Any non-Ready scene becomes this fixed Error, so the underlying scene message is not
        // passed on.
        return when (val s = readScene()) {
            is ModuleState.Ready -> {
                if (s.data == "system") ModuleState.Ready(SocMemLevel.Auto)
                else when (val r = RootExecutor.readFile("/data/local/tmp/sched_optimizer.log")) {
                    is SuResult.Ok -> {
                        // The last matching number in the log wins: the lines "mem=2" then "x
                        // mem=3" give Level(3). Digits that overflow Int are skipped by
                        // toIntOrNull.
                        r.stdout.lineSequence()
                            .mapNotNull { Regex("""mem=(\d+)""").find(it)?.groupValues?.get(1)?.toIntOrNull() }
                            .lastOrNull()
                            ?.let { ModuleState.Ready(SocMemLevel.Level(it)) }
                            ?: ModuleState.Error("守护日志无档位记录")
                    }
                    is SuResult.Err -> ModuleState.Error(r.message)
                }
            }
            else -> ModuleState.Error("无法读取当前场景")
        }
    }

    /** 校准结果（calibration.json）：是否已校准及各簇 sweet_spot 频率。 */
    suspend fun readCalibration(): ModuleState<Calibration> =
        readJson("${MODULE_DIR}webroot/calibration.json") { text ->
            val obj = JSONObject(text)
            // optBoolean defaults to false, so a missing or non-boolean "calibrated" reads as
            // uncalibrated. Text that is not JSON makes the JSONObject constructor throw.
            Calibration(
                obj.optBoolean("calibrated", false),
                obj.sweetFreq("cluster_1"),
                obj.sweetFreq("cluster_2"),
            )
        }

    /** clusters.<cluster>.sweet_spot.freq；任一层缺失或频率为负 ⇒ null（该簇未校准）。 */
    private fun JSONObject.sweetFreq(cluster: String): Long? {
        val clusters = optJSONObject("clusters") ?: return null
        val clusterObj = clusters.optJSONObject(cluster) ?: return null
        val ss = clusterObj.optJSONObject("sweet_spot") ?: return null
        // A missing or non-numeric freq becomes -1 and is filtered to null; 0 is kept as a valid
        // frequency.
        return ss.optLong("freq", -1L).takeIf { it >= 0 }
    }

    /** 场景 → cpu 列表（scene_cpus.conf 的 key=cpu,cpu 行）；无有效行 ⇒ Error。 */
    suspend fun readSceneCpus(): ModuleState<Map<String, List<Int>>> {
        val file = "${MODULE_DIR}config/scene_cpus.conf"
        return when (val r = RootExecutor.readFile(file)) {
            is SuResult.Err -> ModuleState.Error(r.message)
            is SuResult.Ok -> {
                // linkedMapOf keeps scenes in file order; a repeated key overwrites the earlier
                // value but keeps its first position.
                val map = linkedMapOf<String, List<Int>>()
                r.stdout.lineSequence().forEach { raw ->
                    val line = raw.trim()
                    if (line.isEmpty() || line.startsWith("#")) return@forEach
                    val eq = line.indexOf('=')
                    // eq <= 0 rejects lines without '=' and lines starting with '=', which would
                    // have an empty key.
                    if (eq <= 0) return@forEach
                    val key = line.substring(0, eq).trim()
                    // Non-numeric items are dropped: "game=4, x,7" gives [4, 7]. A line with no
                    // numeric cpu is skipped entirely.
                    val cpus = line.substring(eq + 1).split(",").mapNotNull { it.trim().toIntOrNull() }
                    if (cpus.isNotEmpty()) map[key] = cpus
                }
                if (map.isEmpty()) ModuleState.Error("scene_cpus.conf 无有效配置") else ModuleState.Ready(map)
            }
        }
    }

    /** 前台/后台 cpuset（scene_cpuset.conf 的 topapp=/background=，兼容 foreground=/bg=）。
     *  读取失败 ⇒ Error；未配置或格式无效的键保留默认 "0-5"。*/
    suspend fun readSceneCpuset(): ModuleState<SocCpuset> {
        val file = "${MODULE_DIR}config/scene_cpuset.conf"
        return when (val r = RootExecutor.readFile(file)) {
            is SuResult.Err -> ModuleState.Error(r.message)
            is SuResult.Ok -> {
                // Defaults apply per key, so a file that sets only topapp still returns "0-5" for
                // background.
                var fg = "0-5"
                var bg = "0-5"
                r.stdout.lineSequence().forEach { raw ->
                    val line = raw.trim()
                    if (line.isEmpty() || line.startsWith("#")) return@forEach
                    val eq = line.indexOf('=')
                    if (eq <= 0) return@forEach
                    // Keys are lowercased, so "TopApp=" matches; unknown keys with valid values
                    // fall through the when below and are ignored.
                    val key = line.substring(0, eq).trim().lowercase()
                    val value = line.substring(eq + 1).trim()
                    // An invalid value leaves the earlier or default value in place. A later valid
                    // line for the same key overrides an earlier one.
                    if (!value.isCpuSet()) return@forEach
                    // 逐行白名单校验
                    when (key) {
                        "topapp", "foreground" -> fg = value
                        "background", "bg" -> bg = value
                    }
                }
                ModuleState.Ready(SocCpuset(fg, bg))
            }
        }
    }

    /**
     * Accepts comma-separated cpus or ranges such as "0-3, 6". An empty item, as in "0,,2", fails
     * the whole value.
     */
    private fun String.isCpuSet(): Boolean =
        isNotBlank() && split(',').all { it.trim().matches(Regex("""\d+(?:-\d+)?""")) }

    /** scene_freqs.conf 中 system= 行的频率范围；该行缺失 ⇒ Error。 */
    suspend fun readSystemFreqs(): ModuleState<CpuFreqBounds> {
        val file = "${MODULE_DIR}config/scene_freqs.conf"
        return when (val r = RootExecutor.readFile(file)) {
            is SuResult.Err -> ModuleState.Error(r.message)
            is SuResult.Ok -> {
                // Only the first system= line is used, and lines are trimmed before matching.
                val line = r.stdout.lineSequence().map { it.trim() }.firstOrNull { it.startsWith("system=") }
                    ?: return ModuleState.Error("scene_freqs.conf 无 system 行")
                parseFreqBounds(line)
            }
        }
    }

    /** 解析 "key=v0,v1,v2,v3"；可解析的数值少于 4 个 ⇒ Error（附原行）。 */
    private fun parseFreqBounds(line: String): ModuleState<CpuFreqBounds> {
        // Unparseable values are dropped before counting, so "system=1,x,2,3,4" gives bounds
        // (1,2,3,4); values after the fourth are ignored.
        val v = line.substringAfter('=').split(",").mapNotNull { it.trim().toLongOrNull() }
        return if (v.size >= 4) ModuleState.Ready(CpuFreqBounds(v[0], v[1], v[2], v[3]))
        else ModuleState.Error("频率行格式错误: $line")
    }

    /** game_groups.conf 解析：以 | 分隔的 group/game/profile/isolation 行，按分组名汇总；格式不符的行跳过。 */
    @Suppress("CyclomaticComplexMethod")
    suspend fun readGameGroups(): ModuleState<List<SocGameGroup>> {
        val file = "${MODULE_DIR}config/game_groups.conf"
        return when (val r = RootExecutor.readFile(file)) {
            is SuResult.Err -> ModuleState.Error(r.message)
            is SuResult.Ok -> {
                // Four maps are filled in one pass and joined afterwards, so game, profile and
                // isolation lines may come before or after their group line. A repeated group line
                // replaces the earlier one.
                val groups = linkedMapOf<String, SocGameGroup>()
                val gamesByName = linkedMapOf<String, MutableList<SocGame>>()
                val profilesByName = linkedMapOf<String, MutableList<SocProfile>>()
                val iso = linkedMapOf<String, List<Int>>()
                r.stdout.lineSequence().forEach { raw ->
                    val line = raw.trim()
                    if (line.isEmpty() || line.startsWith("#")) return@forEach
                    // split on a String treats "|" literally rather than as a regex.
                    val f = line.split("|").map { it.trim() }
                    when (f.getOrNull(0)) {
                        "profile" -> if (f.size >= 9) {
                            // 11 字段格式多出 f[6]/f[7] 两列；9 字段格式中这两项取 0
                            val hasMidBounds = f.size >= 11
                            // f[1] names the group the profile joins. With 9 fields, e.g.
                            // profile|g|a|0,1|100|200|300|400|5, the middle bounds are 0, and 300,
                            // 400 and 5 fill the last three parameters. A 10-field line is read as
                            // the 9-field layout. Any number that fails to parse becomes 0.
                            profilesByName.getOrPut(f[1]) { mutableListOf() }.add(
                                SocProfile(
                                    f[2], f[3].split(",").mapNotNull { it.trim().toIntOrNull() },
                                    f[4].toLongOrNull() ?: 0L, f[5].toLongOrNull() ?: 0L,
                                    if (hasMidBounds) f[6].toLongOrNull() ?: 0L else 0L,
                                    if (hasMidBounds) f[7].toLongOrNull() ?: 0L else 0L,
                                    f[if (hasMidBounds) 8 else 6].toLongOrNull() ?: 0L,
                                    f[if (hasMidBounds) 9 else 7].toLongOrNull() ?: 0L,
                                    f[if (hasMidBounds) 10 else 8].toIntOrNull() ?: 0,
                                )
                            )
                        }
                        "game" -> if (f.size >= 4) gamesByName.getOrPut(f[3]) { mutableListOf() }.add(SocGame(f[2], f[1]))
                        "group" -> if (f.size >= 3) groups[f[1]] = SocGameGroup(f[1], f[2], f.getOrNull(3) == "dynamic")
                        "isolation" -> if (f.size >= 3) iso[f[1]] =
                            f[2].split(",").mapNotNull { it.trim().toIntOrNull() }
                    }
                }
                // Iterates over a snapshot of the keys while replacing values; the !! lookup
                // cannot miss because names come from the map itself. Games, profiles or isolation
                // keyed by a name without a group line are dropped.
                groups.keys.toList().forEach { name ->
                    groups[name] = groups[name]!!.copy(
                        games = gamesByName[name] ?: emptyList(),
                        profiles = profilesByName[name] ?: emptyList(),
                        isolation = iso[name] ?: emptyList(),
                    )
                }
                // A file with no group line yields Error even if it holds game, profile or
                // isolation lines.
                if (groups.isEmpty()) ModuleState.Error("game_groups.conf 无有效分组") else ModuleState.Ready(groups.values.toList())
            }
        }
    }
}
