/*
 * Reads the video player config through RootExecutor and turns it into a VideoToolsState. A read
 * failure becomes an error message. Otherwise each usable line becomes a VideoPlayerConfig.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.data.model.VideoPlayerConfig
import com.welsalio.toolbox.data.model.VideoToolsState
import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

object VideoToolsSource {
    const val CONFIG = "/data/adb/modules/sched_optimizer/config/video_players.conf"
    const val WEBROOT_COPY = "/data/adb/modules/sched_optimizer/webroot/video_players.conf"

    suspend fun read(): VideoToolsState = when (val result = RootExecutor.readFile(CONFIG)) {
        is SuResult.Err -> VideoToolsState(error = "读取视频配置失败：${result.message}")
        is SuResult.Ok -> VideoToolsState(parse(result.stdout))
    }

    // Lines look like: video|package|name|smallMaxKhz|bigMaxKhz|refreshRate; malformed lines are skipped
    internal fun parse(content: String): List<VideoPlayerConfig> = content.lineSequence().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }.mapNotNull { line ->
            val parts = line.split("|")
            // Fields past the sixth are ignored, so "video|a.b|X|1|2|60|x" still parses. A line
            // with fewer than six fields is dropped.
            if (parts.size < 6 || parts[0].trim() != "video") return@mapNotNull null
            // Any non-numeric number field drops the whole line. Values are not range-checked
            // here, unlike validate on save.
            val small = parts[3].trim().toLongOrNull() ?: return@mapNotNull null
            val big = parts[4].trim().toLongOrNull() ?: return@mapNotNull null
            val refresh = parts[5].trim().toIntOrNull() ?: return@mapNotNull null
            VideoPlayerConfig(parts[1].trim(), parts[2].trim(), small, big, refresh)
        }.toList()
}
