/*
 * Holds a label and package name; data-class equality compares both strings.
 */
package com.welsalio.toolbox.ui.components

data class InstalledApp(val label: String, val packageName: String)
