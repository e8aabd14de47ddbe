/*
 * Returns null for every item, whatever its value.
 */
package com.welsalio.toolbox.ui.screens

internal object PowerStatsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
