/*
 * Validates sleep schedule settings and writes them through root. save runs validate first and
 * returns its failure unchanged. Otherwise serialize turns the config into key=value lines, and
 * RootExecutor.writeModuleConf writes them to SleepToolsSource's config path and webroot mirror
 * path. Every outcome comes back as a Kotlin Result, and the success value is a user-facing
 * message.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.SleepConfig
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

object SleepToolsController {

    /**
     * Matches two-digit 24-hour times: "23:59" passes, while "24:00" and "7:05" fail.
     */
    private val timePattern = Regex("(?:[01]\\d|2[0-3]):[0-5]\\d")
    private val allowedMinutes = setOf(5, 10, 15, 30)
    private val allowedGovernors = setOf("conservative", "powersave")

    /**
     * 校验配置；不合法时返回 failure。
     */
    internal fun validate(config: SleepConfig): Result<Unit> {
        if (!timePattern.matches(config.start) || !timePattern.matches(config.end)) {
            return Result.failure(IllegalArgumentException("时间必须为 HH:MM 格式"))
        }
        if (config.screenOffMinutes !in allowedMinutes) {
            return Result.failure(IllegalArgumentException("息屏等待时间不支持"))
        }
        if (config.governor !in allowedGovernors) {
            return Result.failure(IllegalArgumentException("省电模式不支持"))
        }
        return Result.success(Unit)
    }

    internal fun serialize(config: SleepConfig): String =
        buildString {
            appendLine("# 睡眠调频配置")
            // The boolean is written as a digit, so enabled=true gives sleep_enable=1.
            appendLine("sleep_enable=${if (config.enabled) 1 else 0}")
            appendLine("sleep_start=${config.start}")
            appendLine("sleep_end=${config.end}")
            appendLine("sleep_screen_off_min=${config.screenOffMinutes}")
            appendLine("sleep_governor=${config.governor}")
        }

    /**
     * 校验并写入配置，返回提示文案。
     */
    suspend fun save(config: SleepConfig): Result<String> {
        validate(config).onFailure { return Result.failure(it) }
        val target = SleepToolsSource.configPath
        val mirror = SleepToolsSource.webrootCopyPath
        val content = serialize(config)
        return when (val w = RootExecutor.writeModuleConf(target, mirror, content)) {
            is SuResult.Ok -> Result.success("保存成功，约 5 秒后热更新")
            is SuResult.Err -> Result.failure(IllegalStateException("写入失败：${w.message}"))
        }
    }
}
