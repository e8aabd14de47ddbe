/*
 * Switches a root-side recorder between record, monitor and idle by overwriting one control file
 * with KEY=VALUE lines; the three convenience calls all go through setMode, which serializes
 * writes with a shared mutex.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 控制文件写控制器。
 *
 * 以 root 身份写入 `control.conf`。
 *
 * 写入格式（每行 KEY=VALUE）：
 *   MODE=record
 *   PKG=com.example.game    // record 时可选
 *   MODE=monitor
 *   MODE=idle
 */
object FpsRecController {

  /**
   * Keeps concurrent coroutines from overlapping their rewrites of the control file.
   */
  private val writeLock = Mutex()

  suspend fun setMode(mode: String, pkg: String? = null): Result<String> {
    writeLock.withLock {
      // Any mode other than "record" or "monitor" writes idle; for example, "Record" writes
      // MODE=idle yet returns success("Record").
      val content = when (mode) {
        "record" -> buildString {
          append("MODE=record\n")
          // A null or blank package leaves out the PKG line.
          if (!pkg.isNullOrBlank()) append("PKG=$pkg\n")
        }
        "monitor" -> "MODE=monitor\n"
        else -> "MODE=idle\n"
      }
      // The success value echoes the requested mode, not the written content.
      return when (val result = RootExecutor.writeFile("/data/fps_recorder/control.conf", content)) {
        is SuResult.Ok -> Result.success(mode)
        is SuResult.Err -> Result.failure(IllegalStateException("写入控制失败：${result.message}"))
      }
    }
  }

  suspend fun startRecord(pkg: String? = null): Result<String> = setMode("record", pkg)
  suspend fun toMonitor(): Result<String> = setMode("monitor")
  suspend fun toIdle(): Result<String> = setMode("idle")
}
