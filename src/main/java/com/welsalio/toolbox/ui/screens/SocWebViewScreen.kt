/*
 * Shows the module web UI for the ModulePaths.SOC directory and passes back navigation straight
 * through.
 */
package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.Composable
import com.welsalio.toolbox.data.ModulePaths

/** SOC 调度（sched_optimizer）的模块 WebUI。 */
@Composable
fun SocWebViewScreen(onBack: () -> Unit) {
    ModuleWebViewScreen(moduleDir = ModulePaths.SOC, onBack = onBack)
}
