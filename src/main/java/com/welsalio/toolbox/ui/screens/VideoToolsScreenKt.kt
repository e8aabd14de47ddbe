package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welsalio.toolbox.ui.theme.textSub

import top.yukonga.miuix.kmp.basic.Text

// Shared composable text labels used by the video tools screen
object VideoToolsScreenKt {

    /**
     * Held as object properties, so each label is one lambda instance shared by every caller
     * instead of a new lambda at each call site.
     */
    val textPlayerName: @Composable () -> Unit = { Text("播放器名称") }

    val textPackageName: @Composable () -> Unit = { Text("包名") }

    /**
     * The RowScope receiver lets these labels fill slots that expect RowScope content, such as
     * button bodies.
     */
    val textSelect: @Composable RowScope.() -> Unit = { Text("选择") }

    val textCancel: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * The end padding keeps an 8.dp gap after the arrow.
     */
    val textArrow: @Composable () -> Unit = { Text("▼", fontSize = 11.sp, color = textSub, modifier = Modifier.padding(end = 8.dp)) }

    val textUnlimited: @Composable () -> Unit = { Text("不限", fontSize = 13.sp) }

    val textEdit: @Composable RowScope.() -> Unit = { Text("编辑") }

    val textDelete: @Composable RowScope.() -> Unit = { Text("删除") }
}
