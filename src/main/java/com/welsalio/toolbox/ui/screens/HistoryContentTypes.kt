/*
 * Maps a list index to a content type by applying the given per-cycle function to items[index].
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.PowerCycle

internal class HistoryContentTypes(
    private val contentType: (PowerCycle) -> Any?,
    private val items: List<PowerCycle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
