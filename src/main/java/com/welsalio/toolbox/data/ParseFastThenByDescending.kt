package com.welsalio.toolbox.data

private class ParseFastThenByDescending(
    private val previous: Comparator<AppUsage>,
) : Comparator<AppUsage> {
    override fun compare(a: AppUsage, b: AppUsage): Int {
        val c = previous.compare(a, b)
        // Larger rssKb comes first, but only when previous reports the two equal.
        if (c != 0) return c
        return compareValues(b.rssKb, a.rssKb)
    }
}
