package com.welsalio.toolbox.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class AppScaffoldScrollConnection(
    private val navBarHidden: MutableState<Boolean>,
) : NestedScrollConnection {

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Hide the navigation bar on a vertical delta below -2, show it again on one above 2
        if (available.y < -2f) navBarHidden.value = true
        // Runs after the hide test, so if both match in one event the bar ends up shown.
        if (consumed.y > 2f || available.y > 2f) navBarHidden.value = false
        // Consumes none of the scroll.
        return Offset.Zero
    }
}
