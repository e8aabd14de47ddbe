package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.welsalio.toolbox.data.ThreadInfo

// Holds only the items; the index is passed in as a parameter.
internal class ThreadItemContent(private val items: List<ThreadInfo>) {
    @Composable
    fun LazyItemScope.Content(idx: Int) {
        // idx must index the list given at construction, or this throws.
        ThreadRow(items[idx])
    }
}
