package com.welsalio.toolbox.data.model

// 充电功率/温度历史样本序列。
data class ChargeHistory(
    val samples: List<ChargeHistorySample> = emptyList(),
)
