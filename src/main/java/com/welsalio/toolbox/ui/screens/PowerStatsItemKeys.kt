/*
 * Maps a list index to a key by applying the given per-stat key function to items[index].
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.AppPowerStat

internal class PowerStatsItemKeys(
    private val key: (AppPowerStat) -> Any,
    private val items: List<AppPowerStat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
