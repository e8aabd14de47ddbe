/*
 * Maps a list index to a content type by applying the given per-stat function to items[index].
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.AppPowerStat

internal class PowerStatsContentTypes(
    private val contentType: (AppPowerStat) -> Any?,
    private val items: List<AppPowerStat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
