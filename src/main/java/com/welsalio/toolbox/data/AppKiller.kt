/*
 * Force-stops another app through RootExecutor and returns the outcome as a Result. isStoppable
 * lets callers hide the action for non-apps, this package and framework processes.
 */
package com.welsalio.toolbox.data

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/** 强停 App：通过 RootExecutor 执行 `am force-stop <pkg>`。 */
object AppKiller {

    private const val SELF = "com.welsalio.toolbox"
    /**
     * Needs two or more dot-separated segments of letters, digits or underscores, so "com.example"
     * passes while "android" or a name with spaces fails before reaching the shell.
     */
    private val VALID_PKG = Regex("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+$")

    // 系统框架进程，禁止强停
    private val SYSTEM_FRAMEWORK = setOf(
        "android", "system_server",
    )

    /** 该包能否强停：须为 App，且非自身、非系统框架。 */
    fun isStoppable(pkg: String, isApp: Boolean): Boolean {
        return isApp && pkg != SELF && pkg !in SYSTEM_FRAMEWORK
    }

    suspend fun forceStop(pkg: String): Result<Unit> {
        if (!VALID_PKG.matches(pkg)) {
            return Result.failure(IllegalArgumentException("包名不合法：$pkg"))
        }
        if (pkg == SELF) {
            return Result.failure(IllegalStateException("不能停止工具箱自身"))
        }
        val script = "am force-stop $pkg"
        return when (val r = RootExecutor.execute(script, timeoutMs = 10_000L)) {
            is SuResult.Ok -> Result.success(Unit)
            is SuResult.Err -> Result.failure(IllegalStateException(r.message))
        }
    }
}
