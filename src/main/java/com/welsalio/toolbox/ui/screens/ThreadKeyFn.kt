/*
 * Maps a list index to its thread's key by applying the key function to that item.
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.ThreadInfo

internal class ThreadKeyFn(
    private val key: (ThreadInfo) -> Any,
    private val items: List<ThreadInfo>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
