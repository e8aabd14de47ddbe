package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.OverlaySnapshot
import com.welsalio.toolbox.data.ThreadOverlaySampler

/** 采样悬浮窗数据；失败返回 null。 */
private suspend fun sampleOverlay(sampler: ThreadOverlaySampler): OverlaySnapshot? =
    runCatching { sampler.sample() }.getOrNull()
