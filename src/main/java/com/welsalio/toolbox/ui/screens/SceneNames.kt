/*
 * Maps raw scene keys to display names, descriptions and online CPU core lists; any unmatched key
 * falls back to the system-scheduling entry.
 */
package com.welsalio.toolbox.ui.screens

fun sceneName(raw: String): String = when (raw) {
    "game_burst_warn" -> "团战预警"
    "game_burst" -> "团战爆发"
    "game_lobby" -> "游戏大厅"
    "game_light" -> "游戏轻战"
    "game_fixed" -> "游戏调度（固定）"
    else -> "系统调度"
}

/**
 * Uses the same keys as sceneName, so each name pairs with its description.
 */
fun sceneDesc(raw: String): String = when (raw) {
    "game_burst_warn" -> "全核在线 · 频率预拉高"
    "game_burst" -> "全核在线 · 频率锁定高负载"
    "game_lobby" -> "小核在线 · 大核离线 · 省电"
    "game_light" -> "小核在线 · 大核离线"
    "game_fixed" -> "固定性能档 · 大核常驻"
    else -> "非游戏场景 · 全核在线 · 系统频率"
}

/** 该场景下在线的 CPU 核。*/
fun sceneCpus(raw: String): List<Int> = when (raw) {
    "game_light", "game_lobby" -> listOf(0, 1, 2, 4)            // 小核在线
    "game_burst", "game_burst_warn" -> listOf(0, 1, 2, 3, 4, 5, 6, 7)
    else -> listOf(0, 1, 2, 3, 4, 5, 6, 7)                       // 全核上线
}
