package com.welsalio.toolbox.data.model

/** One DDR/LLCC frequency level. */
data class MemLevel(val level: Int, val ddrKhz: Long, val llccKhz: Long)
