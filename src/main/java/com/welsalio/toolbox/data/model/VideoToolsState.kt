/*
 * Immutable state holding the video player list and an optional error message.
 */
package com.welsalio.toolbox.data.model

data class VideoToolsState(
    val players: List<VideoPlayerConfig> = emptyList(),
    val error: String? = null,
)
