/*
 * Maps a list index to a key by applying the given per-cycle key function to items[index].
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.PowerCycle

internal class HistoryItemKeys(
    private val key: (PowerCycle) -> Any,
    private val items: List<PowerCycle>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
