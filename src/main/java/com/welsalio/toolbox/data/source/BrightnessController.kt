/*
 * Drives a root-run brightness floor script through shell commands sent to RootExecutor. Every
 * public call holds one mutex, so config writes and daemon start or stop never interleave. The
 * floor is clamped to 1..128 and written as a single FLOOR= line, Base64-encoded so the quoted
 * shell command carries no quotes.
 */
package com.welsalio.toolbox.data.source

import android.util.Base64

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

import kotlin.ranges.coerceIn

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object BrightnessController {
    private const val SCRIPT = "/data/adb/modules/brightness_floor/brightness_floor.sh"
    private const val CONF = "/data/brightness_floor/config.conf"
    private const val HUP = "/data/brightness_floor/.hup"
    private const val PID = "/data/local/tmp/brightness_floor.pid"
    private const val STATUS = "/data/brightness_floor/status.json"

    private val writeLock = Mutex()

    private fun configContent(floor: Int): String = "FLOOR=$floor\n"

    private fun b64(floor: Int): String =
        Base64.encodeToString(configContent(floor).toByteArray(), Base64.NO_WRAP)

    private suspend fun writeConfigAndHup(floor: Int): Result<String> {
        val escaped = b64(floor)
        // The && makes the .hup file get touched only after the config write succeeds.
        val cmd = "printf '%s' '$escaped' | base64 -d > '$CONF' && touch '$HUP'"
        return when (val r = RootExecutor.execute(cmd)) {
            is SuResult.Ok -> Result.success("已保存，实时生效")
            is SuResult.Err -> Result.failure(IllegalStateException("写入失败：${r.message}"))
        }
    }

    private suspend fun writeConfigOnly(floor: Int): SuResult {
        val escaped = b64(floor)
        val cmd = "printf '%s' '$escaped' | base64 -d > '$CONF'"
        return RootExecutor.execute(cmd)
    }

    suspend fun saveFloor(floor: Int): Result<String> = writeLock.withLock {
        // For example, 0 becomes 1 and 200 becomes 128.
        writeConfigAndHup(floor.coerceIn(1, 128))
    }

    suspend fun startDaemon(floor: Int): Result<String> = writeLock.withLock {
        val f = floor.coerceIn(1, 128)
        // This write's result is not checked; the outcome comes from the launch and the later
        // writeConfigAndHup.
        writeConfigOnly(f)
        // setsid, nohup and the trailing & detach the script, so the command returns without
        // waiting for it.
        val cmd = "setsid nohup sh '$SCRIPT' --daemon --floor $f >/dev/null 2>&1 &"
        when (val r = RootExecutor.execute(cmd)) {
            is SuResult.Err -> Result.failure(IllegalStateException("启动守护失败：${r.message}"))
            is SuResult.Ok -> writeConfigAndHup(f).map { "守护已启动" }
        }
    }

    suspend fun stopDaemon(): Result<String> = writeLock.withLock {
        // The steps are joined by ;, so a failed kill still removes the pid file and writes the
        // not-running status.
        val cmd = "kill \$(cat '$PID' 2>/dev/null) 2>/dev/null; rm -f '$PID'; echo '{\"running\":false}' > '$STATUS'"
        when (val r = RootExecutor.execute(cmd)) {
            is SuResult.Ok -> Result.success("守护已停止")
            is SuResult.Err -> Result.failure(IllegalStateException("停止守护失败：${r.message}"))
        }
    }
}
