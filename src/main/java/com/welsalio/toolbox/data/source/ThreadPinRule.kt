package com.welsalio.toolbox.data.source

/** 一条线程锁定规则。 */
data class ThreadPinRule(
    val pkg: String,
    val thread: String,     // 线程名；留空表示该应用全部线程
    val cpus: List<Int>,    // 目标 CPU 核（0-15）
    val exclusive: Boolean = false, // false=bind；true=exclusive
)
