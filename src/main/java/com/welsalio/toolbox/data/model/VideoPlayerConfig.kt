package com.welsalio.toolbox.data.model

// ── Video Player ─────────────────────────────────────────────────────────────

data class VideoPlayerConfig(
    val packageName: String,
    val displayName: String,
    val smallMaxKhz: Long,
    val bigMaxKhz: Long,
    val refreshRate: Int,
)
