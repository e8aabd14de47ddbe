package com.welsalio.toolbox.data

private class ParseCandidatesComparator : Comparator<AppUsage> {
    /**
     * Highest percent first, because b is compared before a; equal percents give 0.
     */
    override fun compare(a: AppUsage, b: AppUsage): Int = compareValues(b.percent, a.percent)
}
