package com.welsalio.toolbox.data

private class ParseThreadsComparator : Comparator<ThreadInfo> {
    /**
     * Threads with the highest percent come first; equal percents compare as 0.
     */
    override fun compare(a: ThreadInfo, b: ThreadInfo): Int = compareValues(b.percent, a.percent)
}
