package com.welsalio.toolbox.ui.screens

/** 前台/后台分组的 CPU 绑定编辑值，默认均为 0..5 号核心。 */
private data class SystemCpusetEdit(
    val foreground: List<Int> = (0..5).toList(),
    val background: List<Int> = (0..5).toList(),
)
