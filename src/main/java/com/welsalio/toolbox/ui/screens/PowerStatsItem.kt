/*
 * Renders the power-stats row at a given index, passing AppRow the stat, the context, totalMah and
 * the current sort.
 */
package com.welsalio.toolbox.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welsalio.toolbox.data.AppPowerStat

/**
 * 耗电分析列表项——按 [AppPowerStat] 查找本行条目。
 */
internal class PowerStatsItem(
    private val items: List<AppPowerStat>,
    private val ctx: Context,
    private val totalMah: Double,
    private val sortState: MutableState<PowerSort>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reading sortState.value inside this composable makes the row recompose whenever the sort
        // changes.
        AppRow(ctx, items[index], totalMah, sortState.value)
    }
}
