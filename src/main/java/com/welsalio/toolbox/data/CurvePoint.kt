package com.welsalio.toolbox.data

// === 曲线点 ===
data class CurvePoint(val ts: Long, val batt: Int, val mah: Float, val pkg: String = "")
