/*
 * Pairs an integer index with a label, compared by value as a data class.
 */
package com.welsalio.toolbox.ui.screens

internal data class CoreChip(val index: Int, val label: String)
