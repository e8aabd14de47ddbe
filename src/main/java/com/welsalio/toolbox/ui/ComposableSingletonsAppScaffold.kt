/*
 * Holds two composable lambdas, a back icon and reauthorize button text. As object properties they
 * are created once, and the same instances are reused.
 */
package com.welsalio.toolbox.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.runtime.Composable
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text

object ComposableSingletonsAppScaffold {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, "\u8fd4\u56de\u5de5\u5177")
    }

    /**
     * The RowScope receiver lets this lambda fill a row-shaped content slot.
     */
    internal val reauthorizeButtonContent: @Composable RowScope.() -> Unit = {
        Text("\u91cd\u65b0\u6388\u6743")
    }
}
