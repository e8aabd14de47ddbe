package com.welsalio.toolbox.ui.screens

/** Sort orders for power usage; unknown keys fall back to MAH. */
private enum class PowerSort(val key: String, val label: String, val desc: String) {
    MAH ("mah",   "耗电量",   "累计耗电最多，总账视角"),
    TIME("time",  "前台时长", "前台停留时间最长"),
    RATE("rate",  "耗电速率", "单位时间最费电，排除使用时长干扰"),
    POWER("power","平均功率", "前台期间平均放电功率最高，最耗性能"),
    ;
    /**
     * A null key matches no entry, so it also yields MAH.
     */
    companion object { fun from(k: String?) = entries.firstOrNull { it.key == k } ?: MAH }
}
