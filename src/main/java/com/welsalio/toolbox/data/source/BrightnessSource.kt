/*
 * Reads the brightness-floor module's state through root shell calls and packs it into a
 * BrightnessState. readAll first checks the module directory, then fetches the status and the log
 * tail in parallel. The status comes from status.json, and falls back to the config file's FLOOR
 * value when that read fails.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.BrightnessState
import com.welsalio.toolbox.data.model.BrightnessStatus
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

object BrightnessSource {

    private const val CONFIG = "/data/brightness_floor/config.conf"
    private const val LOG_TAIL = "/data/local/tmp/brightness_floor.log"
    private const val MODULE_DIR = "/data/adb/modules/brightness_floor/"

    suspend fun readAll(): BrightnessState = coroutineScope {
        if (!RootExecutor.fileExists(MODULE_DIR)) {
            // A missing module returns before any other root call, so no status or log is read.
            return@coroutineScope BrightnessState(ModuleState.Missing("模块未安装"))
        }
        val m = async { readMaster() }
        val l = async { readLogTail() }
        BrightnessState(m.await(), l.await())
    }

    /**
     * 优先读 status.json（含 running/mode/current/floor）；读取出错时回退读
     * config.conf 的 FLOOR=N 用作 floor 显示。字段一律 nullable。
     */
    suspend fun readMaster(): ModuleState<BrightnessStatus> {
        val r = readJson("/data/brightness_floor/status.json") { raw ->
            val o = JSONObject(raw)
            BrightnessStatus(
                running = if (o.has("running")) o.optBoolean("running") else null,
                mode = o.optInt("mode", -1).takeIf { it >= 0 },
                current = o.optInt("current", -1).takeIf { it >= 0 },
                floor = o.optInt("floor", -1).takeIf { it >= 0 }
            )
        }
        // Only an Error triggers the fallback; any other result is returned as it is.
        if (r !is ModuleState.Error) return r
        return readConfigAsIdle()
    }

    /** status.json 读取出错 → 读 config.conf 的 FLOOR=N 作为 floor，running=false。 */
    private suspend fun readConfigAsIdle(): ModuleState<BrightnessStatus> = when (val r = RootExecutor.readFile(CONFIG)) {
        is SuResult.Err -> ModuleState.Error("无法读取亮度配置")
        is SuResult.Ok -> {
            // For "FLOOR=40", group 1 is "40", giving floor 40; with no match, floor stays null.
            val floor = Regex("FLOOR=(\\d+)").find(r.stdout)?.groupValues?.get(1)?.toIntOrNull()
            ModuleState.Ready(BrightnessStatus(running = false, floor = floor))
        }
    }

    suspend fun readLogTail(): String? {
        // A missing log file gives null without running tail.
        if (!RootExecutor.fileExists(LOG_TAIL)) return null
        return when (val r = RootExecutor.execute("tail -n 30 '$LOG_TAIL'")) {
            is SuResult.Err -> null   // 日志区非致命，失败返回 null
            is SuResult.Ok -> r.stdout.takeIf { it.isNotBlank() }
        }
    }
}
