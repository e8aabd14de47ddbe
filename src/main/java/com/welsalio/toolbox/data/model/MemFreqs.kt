/*
 * Wraps a list of MemLevel values with no default, so every caller must supply one, even if empty.
 */
package com.welsalio.toolbox.data.model

data class MemFreqs(val levels: List<MemLevel>)
