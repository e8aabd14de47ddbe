/*
 * Holds a titled group of module registry entries.
 */
package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.ModuleRegistry

/**
 * Equality compares the title and every entry in order.
 */
data class ToolGroup(val title: String, val items: List<ModuleRegistry.Entry>)
