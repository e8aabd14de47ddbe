/*
 * Always writes false into navBarHidden, whatever its current value.
 */
package com.welsalio.toolbox.ui

import androidx.compose.runtime.MutableState

internal fun appScaffoldNavBarEffect(navBarHidden: MutableState<Boolean>) {
    navBarHidden.value = false
}
