/*
 * Validates, serializes and writes video player entries through RootExecutor, to both the config
 * file and its webroot copy. save checks each entry, then checks for duplicate packages, and
 * writes only if all checks pass. The text serialize produces is the format VideoToolsSource.parse
 * reads back.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.DeviceFreqs
import com.welsalio.toolbox.data.model.VideoPlayerConfig
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

object VideoToolsController {
    /**
     * Needs a leading letter and at least one more character, so "a" or "1ab" fails.
     */
    private val packagePattern = Regex("[A-Za-z][A-Za-z0-9_.]+")
    internal fun validate(player: VideoPlayerConfig): Result<Unit> = when {
        !packagePattern.matches(player.packageName) -> Result.failure(IllegalArgumentException("包名格式错误"))
        // '|' and line breaks are refused because they would split the saved line into the wrong
        // fields when it is read back.
        player.displayName.isBlank() || player.displayName.contains('|') || player.displayName.contains('\n') || player.displayName.contains('\r') -> Result.failure(IllegalArgumentException("播放器名称不能为空或包含非法字符"))
        player.smallMaxKhz < 0 || player.bigMaxKhz < 0 || player.refreshRate <= 0 -> Result.failure(IllegalArgumentException("频率不能为负数，刷新率必须大于 0"))
        else -> Result.success(Unit)
    }
    /**
     * Header lines start with '#', which parse skips. An empty list yields just the two header
     * lines, with no trailing blank line.
     */
    internal fun serialize(players: List<VideoPlayerConfig>) = "# 独立视频播放器配置\n# video|包名|显示名称|小核最高频率(kHz)|大核最高频率(kHz)|刷新率(Hz)\n" + players.joinToString("\n") { "video|${it.packageName}|${it.displayName}|${it.smallMaxKhz}|${it.bigMaxKhz}|${it.refreshRate}" } + if (players.isEmpty()) "" else "\n"
    suspend fun readDeviceFreqs(): DeviceFreqs? = SocController.readDeviceFreqs()
    internal suspend fun save(players: List<VideoPlayerConfig>): Result<String> {
        // The return inside onFailure leaves save at the first invalid entry, so nothing is
        // written.
        players.forEach { validate(it).onFailure { error -> return Result.failure(error) } }
        // Reject the first package name that appears more than once
        players.groupBy { it.packageName }.entries.firstOrNull { it.value.size > 1 }?.let { return Result.failure(IllegalArgumentException("播放器包名重复：${it.key}")) }
        return when (val result = RootExecutor.writeModuleConf(VideoToolsSource.CONFIG, VideoToolsSource.WEBROOT_COPY, serialize(players))) {
            is SuResult.Ok -> Result.success("保存成功，约 5 秒内热更新")
            is SuResult.Err -> Result.failure(IllegalStateException("写入失败：${result.message}"))
        }
    }
}
