/*
 * Writes three configuration files of a root module through RootExecutor and turns each SuResult
 * into a Kotlin Result whose success value is a user-facing message. Every public suspend entry
 * point first takes the shared writeLock, then validates or normalises its input, and only then
 * writes, so a failed check never touches a file. Bypass edits are read-modify-write:
 * readBypassLines loads the current lines, the caller transforms the list, and writeBypassConf
 * writes the whole file back. The validators and the serializer are internal and take no lock.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.NightChargeConfig
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 快充模块写入编排：
 *  - charge_mode 单文件写入（校验后约 10 秒内状态刷新）
 *  - 夜间限流字段重组写回 night_charge.conf（最多约 50 秒生效）
 *  - game_bypass.conf 行级增/删/改 charge_limit_ma
 *
 * 并发安全：全部写操作经由 [writeLock] 串行化，避免多个协程同时
 * read-modify-write 同一文件（如 game_bypass.conf）导致的竞态与丢更新。
 */
object ChargeController {
    private const val MODULE = "/data/adb/modules/hyperos_charge_optimization"
    private const val CHARGE_MODE = "$MODULE/charge_mode"
    private const val NIGHT_CONF = "$MODULE/night_charge.conf"
    private const val BYPASS_CONF = "$MODULE/webroot/game_bypass.conf"

    /**
     * Accepted values for charge_mode. validateMode checks them by exact, case-sensitive set
     * membership.
     */
    private val chargeModes = setOf("balance", "cool", "fast", "fast_cooler")
    /**
     * Matches a 24-hour HH:MM time from 00:00 to 23:59. It is used with matches, so the whole
     * string must fit: "7:30" fails and "07:30" passes.
     */
    private val hhmm = Regex("""(?:[01][0-9]|2[0-3]):[0-5][0-9]""")

    /** 串行化所有 charge_mode / night_charge.conf / game_bypass.conf 写入路径。 */
    private val writeLock = Mutex()

    /** 切换充电模式；状态约 10 秒刷新。在锁内运行。 */
    suspend fun setMode(mode: String): Result<String> = writeLock.withLock {
        // Returning from withLock on a failed check leaves the mode file untouched.
        validateMode(mode).onFailure { return@withLock Result.failure(it) }
        when (val r = RootExecutor.writeFile(CHARGE_MODE, "$mode\n")) {
            is SuResult.Ok -> Result.success("模式已切换，状态约 10 秒刷新")
            is SuResult.Err -> Result.failure(IllegalStateException("写入模式失败：${r.message}"))
        }
    }

    /** 仅校验充电模式合法性。 */
    internal fun validateMode(mode: String): Result<String> =
        if (mode in chargeModes) Result.success(mode)
        else Result.failure(IllegalArgumentException("不支持的充电模式"))

    /** 整体重组写回 night_charge.conf。 */
    suspend fun saveNightConfig(config: NightChargeConfig): Result<String> =
        writeLock.withLock {
            // On invalid fields the early return leaves the lock, so getOrThrow only runs on
            // success and never throws here.
            val text = serializeNightConfig(config)
                .onFailure { return@withLock Result.failure(it) }
                .getOrThrow()
            when (val r = RootExecutor.writeFile(NIGHT_CONF, text)) {
                is SuResult.Ok -> Result.success("已保存，最多约 50 秒生效")
                is SuResult.Err -> Result.failure(IllegalStateException("写入夜间限流失败：${r.message}"))
            }
        }

    /** 校验并序列化夜间限流字段。 */
    internal fun serializeNightConfig(config: NightChargeConfig): Result<String> {
        if (!validNightFields(config.start, config.end, config.limitMa)) {
            return Result.failure(IllegalArgumentException("夜间时段不能相同；电流须为 500~12400 mA 的整数"))
        }
        return Result.success(
            buildString {
                // Fields are written as key=value lines, with enabled as 1 or 0. For example,
                // enabled=true, 22:00, 07:00 and 2000 give enabled=1, start=22:00, end=07:00 and
                // limit_ma=2000.
                appendLine("enabled=${if (config.enabled) 1 else 0}")
                appendLine("start=${config.start}")
                appendLine("end=${config.end}")
                appendLine("limit_ma=${config.limitMa}")
            }
        )
    }

    /**
     * Start and end only have to differ, and no ordering is checked, so a span past midnight
     * passes. The limitMa bounds are inclusive: 500 and 12400 pass, while 499 fails.
     */
    internal fun validNightFields(start: String, end: String, limitMa: Int): Boolean =
        hhmm.matches(start) && hhmm.matches(end) && start != end && limitMa in 500..12400

    /** 增加一个游戏旁路包名。 */
    suspend fun addBypassPackage(pkg: String): Result<String> = writeLock.withLock {
        // The name needs a leading letter plus at least one more character, so a one-letter name
        // is rejected.
        if (!pkg.matches(Regex("""[A-Za-z][A-Za-z0-9_.]+"""))) {
            return@withLock Result.failure(IllegalArgumentException("包名非法（需字母开头，仅含字母/数字/./_）"))
        }
        val lines = readBypassLines() ?: return@withLock Result.failure(IllegalStateException("读取 game_bypass.conf 失败"))
        // Each line is trimmed before comparing, so an entry with surrounding spaces still counts
        // as a duplicate.
        if (lines.any { it.trim() == pkg }) return@withLock Result.failure(IllegalArgumentException("该游戏已在旁路列表"))
        writeBypassConf(lines + pkg)
    }

    /** 删除一个游戏旁路包名。 */
    suspend fun removeBypassPackage(pkg: String): Result<String> = writeLock.withLock {
        val lines = readBypassLines() ?: return@withLock Result.failure(IllegalStateException("读取 game_bypass.conf 失败"))
        // Drops every line equal to pkg after trimming. An unchanged size means nothing matched.
        val next = lines.filter { it.trim() != pkg }
        if (next.size == lines.size) return@withLock Result.failure(IllegalStateException("未找到该游戏"))
        writeBypassConf(next)
    }

    /** 写入统一旁路电流 charge_limit_ma（范围 500~12400）。 */
    suspend fun saveBypassLimit(ma: Int): Result<String> = writeLock.withLock {
        // Out-of-range values are clamped rather than rejected: 300 becomes 500 and 20000 becomes
        // 12400.
        val value = ma.coerceIn(500, 12400)
        val lines = readBypassLines() ?: return@withLock Result.failure(IllegalStateException("读取 game_bypass.conf 失败"))
        // Every existing charge_limit_ma line is rewritten. The key is appended only when no line
        // carried it.
        val next = lines.map { if (it.startsWith("charge_limit_ma=")) "charge_limit_ma=$value" else it }
            .toMutableList()
            .apply { if (none { it.startsWith("charge_limit_ma=") }) add("charge_limit_ma=$value") }
        writeBypassConf(next)
    }

    /**
     * Any non-Ok read result yields null, and each caller reports that as a read failure without
     * writing.
     */
    private suspend fun readBypassLines(): List<String>? =
        (RootExecutor.readFile(BYPASS_CONF) as? SuResult.Ok)?.stdout?.lineSequence()?.toList()

    private suspend fun writeBypassConf(lines: List<String>): Result<String> {
        // Lines are joined with newlines, and one more newline is appended at the end.
        val text = lines.joinToString("\n", postfix = "\n")
        return when (val r = RootExecutor.writeFile(BYPASS_CONF, text)) {
            is SuResult.Ok -> Result.success("已保存，约 10 秒内生效")
            is SuResult.Err -> Result.failure(IllegalStateException("写入失败：${r.message}"))
        }
    }
}
