package com.welsalio.toolbox.data.model

/** Scene 模式：把 CPU 频率 bounds + MEM 档位作为一个原子 profile。 */
data class SocProfile(
    val state: String,
    val cpus: List<Int> = emptyList(),
    val smallMin: Long = 0, val smallMax: Long = 0,
    val midMin: Long = 0, val midMax: Long = 0,
    val bigMin: Long = 0, val bigMax: Long = 0,
    val memLevel: Int = 0,
)
