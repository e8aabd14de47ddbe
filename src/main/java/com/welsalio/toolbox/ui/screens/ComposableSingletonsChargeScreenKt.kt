package com.welsalio.toolbox.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text

// Shared, state-free composable lambdas used by the charge screen.
@Suppress("unused", "UNCHECKED_CAST")
object `ComposableSingletons$ChargeScreenKt` {
    /**
     * Each key passed to composableLambdaInstance is the lambda's group identity, so it must stay
     * unique in this object. The false flag means the lambda is not tracked, which holds because
     * it captures nothing.
     */
    internal val `lambda$1665920994`: @Composable RowScope.() -> Unit = composableLambdaInstance(1665920994, false, @Composable { _: RowScope ->
        Text("确认")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$383748708`: @Composable RowScope.() -> Unit = composableLambdaInstance(383748708, false, @Composable { _: RowScope ->
        Text("取消")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$224762153`: @Composable () -> Unit = composableLambdaInstance(224762153, false, @Composable {
        Text("确认切换快充模式")
    }) as @Composable () -> Unit

    internal val `lambda$1653254328`: @Composable () -> Unit = composableLambdaInstance(1653254328, false, @Composable {
        Text("开始 HH:mm")
    }) as @Composable () -> Unit

    internal val `lambda$1628875887`: @Composable () -> Unit = composableLambdaInstance(1628875887, false, @Composable {
        Text("结束 HH:mm")
    }) as @Composable () -> Unit

    internal val `lambda$_416323990`: @Composable () -> Unit = composableLambdaInstance(-416323990, false, @Composable {
        Text("快充模式允许电池温度升至 48°C，可能加速电池老化。")
    }) as @Composable () -> Unit

    internal val `lambda$_413356439`: @Composable RowScope.() -> Unit = composableLambdaInstance(-413356439, false, @Composable { _: RowScope ->
        Text("重试读取")
    }) as @Composable RowScope.() -> Unit

    /**
     * This has the same text as the unit at -1679980227 but is its own instance with its own key,
     * not shared.
     */
    internal val `lambda$_558769433`: @Composable () -> Unit = composableLambdaInstance(-558769433, false, @Composable {
        Text("mA")
    }) as @Composable () -> Unit

    internal val `lambda$_1918422535`: @Composable () -> Unit = composableLambdaInstance(-1918422535, false, @Composable {
        Text("限流 500~12400")
    }) as @Composable () -> Unit

    internal val `lambda$1759452700`: @Composable RowScope.() -> Unit = composableLambdaInstance(1759452700, false, @Composable { _: RowScope ->
        Text("保存")
    }) as @Composable RowScope.() -> Unit

    internal val `lambda$945193303`: @Composable RowScope.() -> Unit = composableLambdaInstance(945193303, false, @Composable { _: RowScope ->
        Text("+ 添加游戏")
    }) as @Composable RowScope.() -> Unit

    /**
     * This range is only shown text. Nothing here checks input against it, so it must be kept in
     * step with the 限流 label by hand.
     */
    internal val `lambda$1969605327`: @Composable () -> Unit = composableLambdaInstance(1969605327, false, @Composable {
        Text("500 ~ 12400")
    }) as @Composable () -> Unit

    internal val `lambda$_1679980227`: @Composable () -> Unit = composableLambdaInstance(-1679980227, false, @Composable {
        Text("mA")
    }) as @Composable () -> Unit

    internal val `lambda$1165414578`: @Composable RowScope.() -> Unit = composableLambdaInstance(1165414578, false, @Composable { _: RowScope ->
        Text("保存")
    }) as @Composable RowScope.() -> Unit

    /**
     * Only this button label sets a size, 12 sp. The others use the default.
     */
    internal val `lambda$1099380932`: @Composable RowScope.() -> Unit = composableLambdaInstance(1099380932, false, @Composable { _: RowScope ->
        Text("移除", fontSize = 12.sp)
    }) as @Composable RowScope.() -> Unit
}
