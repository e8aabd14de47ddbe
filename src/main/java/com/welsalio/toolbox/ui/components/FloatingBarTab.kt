/*
 * Pairs an ImageVector icon with a label; data-class equality compares both fields.
 */
package com.welsalio.toolbox.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class FloatingBarTab(val icon: ImageVector, val label: String)
