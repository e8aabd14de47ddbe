package com.welsalio.toolbox.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Wraps the editor states so clearing can be passed wherever a plain () -> Unit callback is
 * expected.
 */
private class ClearEditorAction(
    private val editingIndex: MutableState<Int?>,
    private val packageName: MutableState<String>,
    private val displayName: MutableState<String>,
    private val smallKhz: MutableState<Long>,
    private val bigKhz: MutableState<Long>,
    private val refresh: MutableState<String>,
    private val inputError: MutableState<String?>
) : () -> Unit {
    /**
     * Resets all seven shared states in one call.
     */
    override fun invoke() {
        clearVideoEditor(
            editingIndex,
            packageName,
            displayName,
            smallKhz,
            bigKhz,
            refresh,
            inputError
        )
    }
}
