package com.welsalio.toolbox.data

/** 一次采样: 各核/各簇负载 + 频率 + 温度 + 总负载 + 历史 + 状态 */
data class CpuSnapshot(
    val cores: List<CoreMetric> = emptyList(),
    val clusters: List<ClusterMetric> = emptyList(),
    val totalLoad: Float = 0F,
    val cpuTempC: Float? = null,
    val totalHistory: List<Float> = emptyList(),
    val rootOk: Boolean = true,
    val error: String? = null,
    val sampledAt: Long = 0L,
)
