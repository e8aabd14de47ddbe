package com.welsalio.toolbox.ui.screens

/** 按小时聚合的块：startTs 为该小时的起始时间戳，apps 为该小时内的（展示名, 数值）列表。 */
private data class HourBucket(val startTs: Long, val apps: List<Pair<String, Int>>)
