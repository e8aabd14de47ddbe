/*
 * Reads frame-rate control status over root: readAll runs readMaster and readLogTail concurrently
 * and combines both into an FpsState. readMaster issues one shell command that prints a global
 * setting and the pid of fps_guard, then parses the output by line position. readLogTail returns
 * the last 30 log lines, or null when the file is absent, the output is blank or the command
 * fails.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.FpsState
import com.welsalio.toolbox.data.model.FpsStatus
import com.welsalio.toolbox.data.model.ModuleState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

object FpsSource {

    suspend fun readAll(): FpsState = coroutineScope {
        val master = async { readMaster() }
        val log = async { readLogTail() }
        FpsState(master.await(), log.await())
    }

    suspend fun readMaster(): ModuleState<FpsStatus> {
        // The trailing || true gives the command a zero exit status even when pidof finds no
        // fps_guard process.
        val r = RootExecutor.execute(
            "settings get global gamebooster_frc_switch_cross_process; pidof fps_guard || true"
        )
        return when (r) {
            is SuResult.Ok -> {
                val lines = r.stdout.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // A non-numeric first line, for example "null", makes frcSwitch null instead of
                // failing.
                val frcSwitch = lines.getOrNull(0)?.toIntOrNull()
                // A second non-empty line is the pid of a running fps_guard
                val running = lines.getOrNull(1)?.isNotEmpty() == true
                ModuleState.Ready(FpsStatus(frcSwitch, running))
            }
            is SuResult.Err -> ModuleState.Error(r.message)
        }
    }

    suspend fun readLogTail(): String? {
        if (!RootExecutor.fileExists("/data/local/tmp/fps_guard.log")) return null
        return when (val r = RootExecutor.execute("tail -n 30 '/data/local/tmp/fps_guard.log'")) {
            is SuResult.Ok -> r.stdout.ifBlank { null }
            is SuResult.Err -> null
        }
    }
}
