package com.welsalio.toolbox.ui.screens

import kotlin.comparisons.compareValues

/**
 * Orders pairs by the String key only; second values never affect ordering.
 */
internal class FirstComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int {
        return compareValues(a.first, b.first)
    }
}
