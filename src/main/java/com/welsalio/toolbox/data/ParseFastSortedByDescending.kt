package com.welsalio.toolbox.data

private class ParseFastSortedByDescending : Comparator<AppUsage> {
    override fun compare(a: AppUsage, b: AppUsage): Int {
        // Descending by percent through swapped arguments; equal percents are left to callers.
        return compareValues(b.percent, a.percent)
    }
}
