/*
 * Adapts a per-thread content-type function into an index-based lookup over a fixed item list.
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.ThreadInfo

internal class ThreadContentTypeFn(
    private val contentType: (ThreadInfo) -> Any?,
    private val items: List<ThreadInfo>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
