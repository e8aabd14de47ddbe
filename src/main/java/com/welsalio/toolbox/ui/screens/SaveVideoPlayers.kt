package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState
import com.welsalio.toolbox.data.model.VideoPlayerConfig
import com.welsalio.toolbox.data.source.VideoToolsController
import com.welsalio.toolbox.data.source.VideoToolsSource

private suspend fun saveVideoPlayers(
    edited: List<VideoPlayerConfig>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    players: MutableState<List<VideoPlayerConfig>>
) {
    loading.value = true
    val result = VideoToolsController.save(edited)
    val error = result.exceptionOrNull()
    // A failed save shows the error text behind a fixed prefix instead of the result.
    message.value = if (error == null) result.getOrNull() else "保存失败：${error.message}"
    // Reread after every save, success or failure, so the list follows the source, not the edits.
    players.value = VideoToolsSource.read().players
    loading.value = false
}
