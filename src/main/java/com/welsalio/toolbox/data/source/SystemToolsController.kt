/*
 * Runs root shell commands that change system state: uninstalling or restoring packages for user
 * 0, removing packages from the device-idle whitelist, setting the display refresh rate and
 * changing permissions on WALT cpufreq nodes. Each public method checks its input against lists in
 * SystemToolsSource, builds one shell command and passes it to RootExecutor. It then maps
 * SuResult.Ok or Err to a Kotlin Result carrying a user-facing message. Setting the refresh rate
 * reads the supported rates, writes the new rate, then reads back the applied maximum to confirm
 * it. No state is kept between calls.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult
import kotlin.math.roundToInt

object SystemToolsController {

    /**
     * The shorter timeout covers the dumpsys read of supported rates. Writes and the post-write
     * readback use the longer one.
     */
    private const val READ_TIMEOUT_MS = 8_000L
    private const val WRITE_TIMEOUT_MS = 10_000L

    /**
     * Config files under this directory are touched only when the scripts find it at run time.
     */
    private const val MODULE_CONFIG_DIR = "/data/adb/modules/sched_optimizer/config"
    private const val DISPLAY_REFRESH_CONF = "$MODULE_CONFIG_DIR/display_refresh.conf"
    private const val WALT_LOCK_OFF = "$MODULE_CONFIG_DIR/walt_lock_off"

    suspend fun setComponentInstalled(
        packageName: String,
        installed: Boolean,
    ): Result<String> {
        // Only names listed in managedComponents are accepted, so only those known values reach
        // the quoted shell argument.
        if (packageName !in SystemToolsSource.managedComponents.map { it.packageName }) {
            return Result.failure(IllegalArgumentException("不支持的系统组件"))
        }
        val command = if (installed) {
            "cmd package install-existing --user 0 '$packageName'"
        } else {
            "pm uninstall --user 0 '$packageName'"
        }
        val successMessage = if (installed) "恢复成功" else "删除成功"
        return execute(command, successMessage)
    }

    suspend fun cleanDozeWhitelist(
        packages: List<String>,
    ): Result<Int> {
        // Unknown names are dropped and duplicates removed. For example, [a, b, a, x] with a and b
        // in dozePackages gives two targets, and a success count of 2.
        val targets = packages.filter { it in SystemToolsSource.dozePackages }.distinct()
        if (targets.isEmpty()) return Result.success(0)
        // Removals are chained with &&, so the first failing command stops the rest. The whole
        // batch is then reported as failed, even if earlier removals took effect.
        val command = targets.joinToString(" && ") { packageName ->
            "cmd deviceidle whitelist -$packageName"
        }
        return when (val result = RootExecutor.execute(command)) {
            is SuResult.Ok -> Result.success(targets.size)
            is SuResult.Err -> Result.failure(
                IllegalStateException("Doze 白名单清理失败：${result.message}")
            )
        }
    }

    suspend fun setRefreshRate(rate: Int): Result<String> {
        // An empty list covers both a failed dumpsys call and output that yields no rates.
        val supportedRates = readSupportedRatesForWrite()
        if (supportedRates.isEmpty()) {
            return Result.failure(IllegalStateException("读取系统支持的刷新率失败"))
        }
        if (rate !in supportedRates) {
            return Result.failure(IllegalArgumentException("不支持的刷新率：$rate Hz"))
        }

        val write = RootExecutor.execute(
            cmd = buildString {
                // If the module is installed but its config directory is missing, or printf fails,
                // the script exits 1 before any setting is changed.
                append(
                    "if [ -d /data/adb/modules/sched_optimizer ]; then " +
                        "[ -d '$MODULE_CONFIG_DIR' ] || exit 1; " +
                        "printf '%s\\n' $rate > '$DISPLAY_REFRESH_CONF' || exit 1; " +
                        "fi; ",
                )
                // The same rate goes into four settings keys and then a display-mode request.
                // Because of &&, a failure at any step skips the steps after it.
                append("settings put secure miui_refresh_rate $rate && ")
                append("settings put system peak_refresh_rate $rate && ")
                append("settings put system user_refresh_rate $rate && ")
                append("settings put global user_preferred_refresh_rate $rate && ")
                // The mode request always uses a fixed 1280x2772 resolution with the chosen rate.
                append("cmd display set-user-preferred-display-mode 1280 2772 $rate 0")
            },
            timeoutMs = WRITE_TIMEOUT_MS,
        )
        when (write) {
            is SuResult.Err -> return Result.failure(
                IllegalStateException("刷新率写入失败：${write.message}")
            )

            is SuResult.Ok -> Unit
        }

        // A null readback means the write finished but the applied value is unknown, and this is
        // reported as a failure.
        val applied = readAppliedRefreshRate()
            ?: return Result.failure(IllegalStateException("写入完成但回读校验失败（显示服务状态未知）"))
        // The comparison uses the rounded readback, so a reported 120.0 matches a requested 120.
        return if (applied == rate) {
            Result.success("已生效：$rate Hz")
        } else {
            Result.failure(IllegalStateException("显示服务仍限制为 $applied Hz"))
        }
    }

    suspend fun setWaltLock(locked: Boolean): Result<String> {
        // Mode 444 makes guard nodes read-only. Mode 644 restores owner write.
        val chmodMode = if (locked) "444" else "644"
        val marker = if (locked) {
            "if [ -d '$MODULE_CONFIG_DIR' ]; then " +
                "rm -f '$WALT_LOCK_OFF' || exit 1; fi"
        } else {
            "if [ -d '$MODULE_CONFIG_DIR' ]; then " +
                "touch '$WALT_LOCK_OFF' || exit 1; fi"
        }
        // When locking, the adaptive low and high freq nodes of policies 0 and 6 are made writable
        // and set to 0 first. Unlocking only changes modes. The -f test skips missing nodes, but
        // any failing chmod or echo exits 1.
        val bulkZero = buildString {
            if (locked) {
                listOf(0, 6).forEach { policy ->
                    listOf("adaptive_low_freq", "adaptive_high_freq").forEach { node ->
                        val path = "/sys/devices/system/cpu/cpufreq/policy$policy/walt/$node"
                        append("if [ -f '$path' ]; then ")
                        append("chmod 644 '$path' 2>/dev/null || exit 1; ")
                        append("echo 0 > '$path' || exit 1; fi; ")
                    }
                }
            }
            listOf(0, 6).forEach { policy ->
                SystemToolsSource.waltGuardNodes.forEach { node ->
                    val path = "/sys/devices/system/cpu/cpufreq/policy$policy/walt/$node"
                    append("if [ -f '$path' ]; then ")
                    append("chmod $chmodMode '$path' 2>/dev/null || exit 1; fi; ")
                }
            }
        }

        val script = buildString {
            append(bulkZero)
            append(" $marker")
            // The marker step removes walt_lock_off when locking and creates it when unlocking.
            // Its presence therefore records the unlocked state.
            append("; echo WALT_DONE")
        }
        return when (val result = RootExecutor.execute(script, WRITE_TIMEOUT_MS)) {
            is SuResult.Ok -> Result.success(
                if (locked) "已屏蔽官调" else "已解除官调屏蔽",
            )
            is SuResult.Err -> Result.failure(
                IllegalStateException("WALT 权限操作失败：${result.message}")
            )
        }
    }

    private suspend fun readSupportedRatesForWrite(): List<Int> {
        val result = RootExecutor.execute(
            cmd = "dumpsys display | grep -m1 supportedRefreshRates",
            timeoutMs = READ_TIMEOUT_MS,
        )
        val stdout = (result as? SuResult.Ok)?.stdout ?: return emptyList()
        return SystemToolsSource.parseSupportedRates(stdout)
    }

    private suspend fun readAppliedRefreshRate(): Int? {
        val result = RootExecutor.execute(
            cmd = "dumpsys display | grep -m1 PRIORITY_MIUI_REFRESH_RATE",
            timeoutMs = WRITE_TIMEOUT_MS,
        )
        val stdout = (result as? SuResult.Ok)?.stdout ?: return null
        // This takes the first mMaxRefreshRate value on the matched line. For example,
        // mMaxRefreshRate=120.0 gives 120, and a missing or unparsable value gives null.
        val value = Regex("mMaxRefreshRate=([0-9.]+)").find(stdout)?.groupValues?.get(1)?.toFloatOrNull()
        return value?.roundToInt()
    }

    /**
     * Runs with RootExecutor's default timeout. The shell's error message becomes the exception
     * message.
     */
    private suspend fun execute(
        command: String,
        successMessage: String,
    ): Result<String> {
        return when (val result = RootExecutor.execute(command)) {
            is SuResult.Ok -> Result.success(successMessage)
            is SuResult.Err -> Result.failure(IllegalStateException(result.message))
        }
    }
}
