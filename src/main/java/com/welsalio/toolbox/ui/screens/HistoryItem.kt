/*
 * Renders the history row at a given index by looking up its PowerCycle and handing it to CycleRow
 * along with a click action.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.welsalio.toolbox.data.PowerCycle

/** 历史列表项——按 [PowerCycle] 查找条目。 */
internal class HistoryItem(
    private val items: List<PowerCycle>,
    private val selectedState: MutableState<PowerCycle?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cycle = items[index]
        // Keyed on cycle, so the same click lambda is kept across recompositions; when run, it
        // stores this cycle in the shared selectedState.
        val action = remember(cycle) { { selectedState.value = cycle } }
        CycleRow(cycle, action)
    }
}
