package com.welsalio.toolbox.data

private class ParseFastCompareByDescending : Comparator<AppUsage> {
    override fun compare(a: AppUsage, b: AppUsage): Int {
        // Passing b before a sorts by percent in descending order; ties return 0.
        return compareValues(b.percent, a.percent)
    }
}
