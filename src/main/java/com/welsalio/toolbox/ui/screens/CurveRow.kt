package com.welsalio.toolbox.ui.screens

/**
 * Both values stay raw text; nothing here parses or validates them.
 */
internal data class CurveRow(val tempText: String, val pctText: String)
