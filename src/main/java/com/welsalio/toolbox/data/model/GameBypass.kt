/*
 * Every field except packages is nullable and defaults to null; packages defaults to an empty list
 * rather than null.
 */
package com.welsalio.toolbox.data.model

data class GameBypass(val enabled: Boolean? = null, val active: Boolean? = null, val gamePkg: String? = null, val limitMa: Int? = null, val packages: List<String> = emptyList())
