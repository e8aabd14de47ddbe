/*
 * The system panel's actions form a sealed set, so an exhaustive when must handle each of the four
 * cases.
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.model.SystemComponent

/** 系统面板的操作：清理 Doze、系统组件、刷新率、WALT 锁定。 */
internal sealed interface SystemAction {
    data object CleanDoze : SystemAction
    data class Component(val component: SystemComponent) : SystemAction
    data class RefreshRate(val rate: Int) : SystemAction
    data class WaltLock(val locked: Boolean) : SystemAction
}
