/*
 * Reads the charge optimization module's files through RootExecutor and turns them into
 * ModuleState-wrapped models for the charge screens. readAll checks for the module directory
 * first. It then runs the status, energy, learn and bypass reads concurrently and assembles one
 * ChargeState, leaving history as Loading; readHistory is called on its own. JSON numbers use -1
 * or NaN sentinels that become null, so an absent or negative value reads as missing instead of
 * failing the object. The text configs are parsed line by line, skipping blank and # lines, and
 * history.csv is cut down to its most recent charging run.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.BypassConf
import com.welsalio.toolbox.data.model.ChargeEnergy
import com.welsalio.toolbox.data.model.ChargeHistory
import com.welsalio.toolbox.data.model.ChargeHistorySample
import com.welsalio.toolbox.data.model.ChargeState
import com.welsalio.toolbox.data.model.ChargeStatus
import com.welsalio.toolbox.data.model.GameBypass
import com.welsalio.toolbox.data.model.LearnEntry
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.data.model.NightChargeConfig
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * 充电模块数据源。
 *
 * - JSON 类文件（status/energy/learn/bypass.json）缺失字段返回字段级默认值。
 * - history 只取最近一次完整充电会话，绝不把多次拔线混成一条曲线。
 */
object ChargeSource {

    /**
     * Every path in this object is built from this directory, and readAll treats its existence as
     * the installed check.
     */
    private const val DIR = "/data/adb/modules/hyperos_charge_optimization/"
    private const val WEB = DIR + "webroot/"

    /** 一键读取充电总状态（充电页入口聚合）。 */
    suspend fun readAll(): ChargeState = coroutineScope {
        // 模块目录缺失 → 整页一次性 Missing，不逐项失败
        if (!RootExecutor.fileExists(DIR)) {
            // One existence check gives every section the same Missing message, so no per-file
            // reads run when the module is absent.
            return@coroutineScope ChargeState(
                status = ModuleState.Missing("模块未安装"),
                energy = ModuleState.Missing("模块未安装"),
                learn = emptyMap(),
                bypass = ModuleState.Missing("模块未安装"),
                history = ModuleState.Missing("模块未安装"),
            )
        }
        // All four reads start before any await, so awaiting in field order does not serialize
        // them; inside coroutineScope, an exception escaping one of them cancels the rest.
        val status = async { readStatus() }
        val energy = async { readEnergy() }
        val learn = async { readLearn() }
        val bypass = async { readBypass() }
        // 历史曲线不在此处读取，保持 Loading
        val history = ModuleState.Loading
        ChargeState(
            status = status.await(),
            energy = energy.await(),
            learn = learn.await(),
            bypass = bypass.await(),
            history = history,
        )
    }

    /** 读 webroot/status.json。缺失/损坏字段级默认。 */
    suspend fun readStatus(): ModuleState<ChargeStatus> =
        readJson("${WEB}status.json", ::parseStatus)

    /** 解析 status.json 文本。 */
    internal fun parseStatus(raw: String): ChargeStatus {
        // Malformed text makes JSONObject throw here rather than fall back to field defaults.
        val obj = JSONObject(raw)
        // Integer fields default to -1 and are kept only when >= 0. For example, "soc": 85 gives
        // 85, while an absent soc or "soc": -3 gives null. charging checks has() first, so an
        // absent key is null and not false. extraMah uses a NaN default that isFinite rejects.
        return ChargeStatus(
            charging = if (obj.has("charging")) obj.optBoolean("charging") else null,
            mode = obj.optString("mode").ifEmpty { null },
            soc = obj.optInt("soc", -1).takeIf { it >= 0 },
            tempTenths = obj.optInt("temp", -1).takeIf { it >= 0 },
            limitMa = obj.optInt("limit_ma", -1).takeIf { it >= 0 },
            actualMa = obj.optInt("actual_ma", -1).takeIf { it >= 0 },
            maxMa = obj.optInt("max_ma", -1).takeIf { it >= 0 },
            powerDw = obj.optInt("power_dw", -1).takeIf { it >= 0 },
            // 双 SOC / 超冲 / 联动阶梯 / 夜间 / 充满判定字段。
            phase = obj.optString("phase").ifEmpty { null },
            effectiveSoc = obj.optInt("effective_soc", -1).takeIf { it >= 0 },
            extraMah = obj.optDouble("extra_mah", Double.NaN)
                .takeIf { it.isFinite() && it >= 0.0 },
            climbMa = obj.optInt("climb_ma", -1).takeIf { it >= 0 },
            learnedMa = obj.optInt("learned_ma", -1).takeIf { it >= 0 },
            nightActive = obj.optBoolCompat("night_active"),
            nightLimitMa = obj.optInt("night_limit_ma", -1).takeIf { it >= 0 },
            trulyFull = obj.optBoolCompat("truly_full"),
        )
    }

    /**
     * 读 /data/adb/modules/hyperos_charge_optimization/night_charge.conf（key=value）。
     * 读取失败或配置无效 → Error。成功也做值域校验：ChargeController.validNightFields。
     */
    suspend fun readNightConfig(): ModuleState<NightChargeConfig> {
        val path = "${DIR}night_charge.conf"
        val res = RootExecutor.readFile(path)
        return when (res) {
            is SuResult.Ok -> {
                // A null from the parser means the file was read but is unusable, which is
                // reported separately from a failed read.
                val conf = parseNightConfig(res.stdout)
                if (conf != null) ModuleState.Ready(conf)
                else ModuleState.Error("night_charge.conf 配置无效")
            }
            is SuResult.Err -> ModuleState.Error("读取 night_charge.conf 失败：${res.message}")
        }
    }

    /** 解析 night_charge.conf 文本（key=value）。 */
    internal fun parseNightConfig(raw: String): NightChargeConfig? {
        // Because this is a map, a key repeated later in the file overwrites the earlier value, so
        // the last assignment wins.
        val map = LinkedHashMap<String, String>()
        for (line in raw.lineSequence()) {
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) continue
            val eq = t.indexOf('=')
            // Lines without '=' and lines starting with '=' (an empty key) are ignored.
            if (eq <= 0) continue
            map[t.substring(0, eq).trim()] = t.substring(eq + 1).trim()
        }
        // Only the exact strings "1" and "0" are accepted; anything else, such as "true" or a
        // missing key, invalidates the whole config.
        val enabled = when (map["enabled"]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        val start = map["start"] ?: return null
        val end = map["end"] ?: return null
        // A limit that is not a plain integer, such as "1500mA", rejects the config.
        val limit = map["limit_ma"]?.toIntOrNull() ?: return null
        // 夜间窗/限流值域校验：不合法的配置返回 null。
        if (!ChargeController.validNightFields(start, end, limit)) return null
        return NightChargeConfig(enabled, start, end, limit)
    }

    /** 读 webroot/charge_energy.json → 充电质量小卡。 */
    suspend fun readEnergy(): ModuleState<ChargeEnergy> =
        readJson("${WEB}charge_energy.json") { raw ->
            val obj = JSONObject(raw)
            ChargeEnergy(
                sessionActive = obj.optBoolCompat("session_active"),
                durationMin = obj.optInt("session_duration_min", -1).takeIf { it >= 0 },
                energyWh = obj.optString("session_energy_wh").toDoubleOrNull(),
                avgPowerDw = obj.optInt("avg_power_dw", -1).takeIf { it >= 0 },
                phase = obj.optString("phase").ifEmpty { null },
            )
        }

    /** 读 webroot/learn.json → 各 profile 学习状态。 */
    suspend fun readLearn(): Map<String, LearnEntry> {
        // Unlike the other readers, a failed read or a parse exception here yields an empty map
        // and not an Error state. An empty map cannot tell a missing file apart from a file with
        // no profiles.
        val res = RootExecutor.readFile("${WEB}learn.json")
        if (res !is SuResult.Ok) return emptyMap()
        return runCatching {
            val obj = JSONObject(res.stdout)
            // Only these four profile keys are looked up. Other keys in the file are ignored, and
            // a profile that is absent or not an object is left out of the map.
            listOf("balance", "cool", "fast", "fast_cooler").mapNotNull { key ->
                learnEntry(obj, key)?.let { key to it }
            }.toMap()
        }.getOrNull() ?: emptyMap()
    }

    /** 读 webroot/game_bypass.json（旁路状态）+ game_bypass.conf（配置镜像）。 */
    suspend fun readBypass(): ModuleState<GameBypass> {
        val path = "${WEB}game_bypass.json"
        // A missing status file is reported as not running, and the conf file is read before the
        // JSON so its values can be merged in.
        if (!RootExecutor.fileExists(path)) return ModuleState.Error("未运行（game_bypass.sh 未启动）")
        val conf = parseBypassConf()
        return readJson(path) { raw ->
            val obj = JSONObject(raw)
            GameBypass(
                enabled = obj.optBoolCompat("enabled"),
                active = obj.optBoolCompat("active"),
                gamePkg = obj.optString("game_pkg").ifEmpty { null },
                limitMa = conf.limitMa,
                packages = conf.packages,
            )
        }
    }

    /**
     * 解析 game_bypass.conf：
     * 每行一个包名；`charge_limit_ma = xxxx` 表示充电限流值（未给出时为 4000）。
     * 读取失败返回 BypassConf 默认值，不抛错。
     */
    private suspend fun parseBypassConf(): BypassConf {
        val path = "${WEB}game_bypass.conf"
        val res = RootExecutor.readFile(path)
        return when (res) {
            is SuResult.Ok -> {
                // 4000 stays the limit when the key is absent or its value is not an integer.
                var limit = 4000
                val pkgs = mutableListOf<String>()
                res.stdout.lineSequence().forEach { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) return@forEach
                    val eq = trimmed.indexOf('=')
                    // Lines with a key before '=' are settings, and only charge_limit_ma is used
                    // from them. Lines with no '=' or a leading '=' are taken as package names.
                    if (eq > 0) {
                        val key = trimmed.substring(0, eq).trim()
                        if (key == "charge_limit_ma") {
                            trimmed.substring(eq + 1).trim().toIntOrNull()?.let { limit = it }
                        }
                    } else {
                        pkgs += trimmed
                    }
                }
                // For example, the lines "com.a.game" and "charge_limit_ma = 3000" give limit 3000
                // and packages [com.a.game].
                BypassConf(limitMa = limit, packages = pkgs)
            }
            is SuResult.Err -> BypassConf()
        }
    }

    /**
     * 读 webroot/history.csv，取最近一次完整会话。
     *
     * 解析失败返回空列表，不致 History 页崩溃。
     */
    suspend fun readHistory(): ModuleState<ChargeHistory> {
        val path = "${WEB}history.csv"
        // A missing CSV is reported as Missing, while a read failure or an empty result is an
        // Error.
        if (!RootExecutor.fileExists(path)) return ModuleState.Missing("charge-daemon 未运行（无 history.csv）")
        // 只拉最新 500 行。
        val res = RootExecutor.execute("tail -n 500 '$path'")
        return when (res) {
            is SuResult.Ok -> {
                // Any exception during parsing becomes an empty list and is shown as no records.
                val samples = runCatching { parseLastSession(res.stdout) }.getOrDefault(emptyList())
                if (samples.isEmpty()) ModuleState.Error("暂无充电记录") else ModuleState.Ready(ChargeHistory(samples))
            }
            is SuResult.Err -> ModuleState.Error("读取 history.csv 失败：${res.message}")
        }
    }

    /**
     * 取 CSV 中最近一次充电会话（charging=1 的连续段）：
     * 从文件末尾向前找第一个 charging=1 的行（会话收尾），再向前跳过 charging=1
     * 的行直到非充电行（会话起点之前），两者之间即最近一次会话。避免多次拔线混在一条曲线里。
     *
     * 列定位：
     *   ts(0) charging(1) soc(2) temp(3) ... power_dw(7)
     * 解析用 split(",") + 字段级容错，坏行跳过。
     */
    private fun parseLastSession(csv: String): List<ChargeHistorySample> {
        val rows = csv.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { line ->
                val p = line.split(",")
                // Rows with fewer than 8 columns are dropped, and so is any row whose columns 0,
                // 1, 3 or 7 are not integers; column 2 is never parsed.
                if (p.size < 8) return@mapNotNull null
                Row(
                    ts = p[0].toLongOrNull() ?: return@mapNotNull null,
                    charging = p[1].toIntOrNull() ?: return@mapNotNull null,
                    temp = p[3].toIntOrNull() ?: return@mapNotNull null,
                    pw = p[7].toIntOrNull() ?: return@mapNotNull null,
                )
            }
            .toList()
        if (rows.isEmpty()) return emptyList()
        // 最近一次会话以最后一次 charging=1 收尾（若已拔线）；若当前仍在充电，
        // 则以文件末尾最后 charging=1 连续段为起点、末行为收尾。
        // 统一策略：从末尾向前跳过非充电行，找到首个 charging=1（收尾行），
        // 再继续向前跳过 charging=1，找到首个 charging≠1（会话起点之前）。
        var end = rows.size - 1
        // Trace with charging flags [0,1,1,0,1,1,0,0]: end moves back from 7 to 5, so sessionEnd
        // is 5. Stepping back through 1s stops at 3, so sessionStart is 4, and the session is rows
        // 4 to 5.
        while (end >= 0 && rows[end].charging != 1) end--
        if (end < 0) return emptyList()
        val sessionEnd = end
        while (end >= 0 && rows[end].charging == 1) end--
        val sessionStart = end + 1
        val session = rows.subList(sessionStart, sessionEnd + 1)
        // Times are made relative to the session's first row, and coerceAtLeast(0) clamps rows
        // whose timestamp runs backwards.
        val base = session.first().ts
        return session.map { r ->
            // power_dw 单位 dw（0.1W），÷10 → W；temp 0.1°C，÷10 → °C。
            ChargeHistorySample(
                relSec = ((r.ts - base).coerceAtLeast(0L)).toInt(),
                powerW = r.pw / 10.0,
                tempC = r.temp / 10.0,
            )
        }
    }

    /** 逐档学习状态；档位缺失返回 null，字段缺失为 null。 */
    private fun learnEntry(obj: JSONObject, key: String): LearnEntry? {
        // A profile that is missing or not a JSON object returns null, and readLearn drops it.
        val o = obj.optJSONObject(key) ?: return null
        return LearnEntry(
            ma = o.optInt("ma", -1).takeIf { it >= 0 },
            pw = o.optInt("pw", -1).takeIf { it >= 0 },
            dur = o.optInt("dur", -1).takeIf { it >= 0 },
            sess = o.optInt("sess", -1).takeIf { it >= 0 },
            safe = o.optInt("safe", -1).takeIf { it >= 0 },
        )
    }

    /** history.csv 的一行（时间戳、充电标记、温度、功率）。 */
    private data class Row(val ts: Long, val charging: Int, val temp: Int, val pw: Int)
}
