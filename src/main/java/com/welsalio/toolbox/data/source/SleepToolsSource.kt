/*
 * Reads the sleep governor config file through RootExecutor and turns it into a SleepToolsState. A
 * failed read or an exception during parsing becomes an error message instead of a config. Parsing
 * does no I/O: it keeps only key=value lines with known keys and fills defaults for anything
 * missing.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.SleepConfig
import com.welsalio.toolbox.data.model.SleepToolsState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

object SleepToolsSource {

    // 配置文件中认可的 key，其余行忽略
    private val KNOWN_KEYS = setOf(
        "sleep_enable",
        "sleep_start",
        "sleep_end",
        "sleep_screen_off_min",
        "sleep_governor",
    )

    internal val configPath = "/data/adb/modules/sched_optimizer/config/sleep_governor.conf"
    internal val webrootCopyPath = "/data/adb/modules/sched_optimizer/webroot/sleep_governor.conf"

    suspend fun read(): SleepToolsState {
        val result = RootExecutor.readFile(configPath)
        return when (result) {
            is SuResult.Err -> SleepToolsState(error = "读取睡眠配置失败：${result.message}")
            is SuResult.Ok -> try {
                SleepToolsState(config = parse(result.stdout))
            } catch (e: Throwable) {
                SleepToolsState(error = "睡眠配置格式错误：${e.message}")
            }
        }
    }

    /**
     * 纯解析函数，不做 I/O。
     * 只负责读取字段（缺失/非法值回退为默认值），返回一个结构完整的对象。
     */
    internal fun parse(content: String): SleepConfig {
        val kv = content.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .mapNotNull { line ->
                val idx = line.indexOf('=')
                // Lines with no '=' or with '=' first have no key and are dropped; "a=b=c" splits
                // at the first '=' into "a" and "b=c".
                if (idx <= 0) null else line.substring(0, idx).trim() to line.substring(idx + 1).trim()
            }
            .filter { it.first in KNOWN_KEYS }
            .toMap()

        // Only the exact value "1" enables sleep, so "true" gives false. A non-numeric value such
        // as "abc" for the screen-off minutes falls back to 10.
        return SleepConfig(
            enabled = kv["sleep_enable"] == "1",
            start = kv["sleep_start"] ?: "22:00",
            end = kv["sleep_end"] ?: "07:00",
            screenOffMinutes = kv["sleep_screen_off_min"]?.toIntOrNull() ?: 10,
            governor = kv["sleep_governor"] ?: "conservative",
        )
    }
}
