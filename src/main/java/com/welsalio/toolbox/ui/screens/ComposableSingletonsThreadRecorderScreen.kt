package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welsalio.toolbox.ui.theme.danger
import top.yukonga.miuix.kmp.basic.Text

// Shared, state-free label contents used by the thread recorder screen's buttons and text fields.
internal object `ComposableSingletons$ThreadRecorderScreenKt` {

    val `lambda$_2120996226`: @Composable RowScope.() -> Unit = {
        Text(text = "收起分析")
    }

    val `lambda$1546328041`: @Composable RowScope.() -> Unit = {
        Text(text = "选择应用")
    }

    /**
     * Unlike the other button labels, this one takes the theme's danger color to set the stop
     * action apart.
     */
    val `lambda$_710625822`: @Composable RowScope.() -> Unit = {
        Text(text = "停止", color = danger)
    }

    /**
     * This has no RowScope receiver, so it fits slots that take a plain composable, such as a
     * field label.
     */
    val `lambda$300814895`: @Composable () -> Unit = {
        Text(text = "包名（可直接填写）")
    }

    val `lambda$878113157`: @Composable RowScope.() -> Unit = {
        Text(text = "刷新列表")
    }

    val `lambda$681855200`: @Composable RowScope.() -> Unit = {
        Text(text = "开始录制")
    }

    val `lambda$2039597478`: @Composable () -> Unit = {
        Text(text = "额外关注的线程名（逗号分隔）")
    }
}
