package com.welsalio.toolbox.data

private class BuildDiskComparator : Comparator<DiskApp> {
    override fun compare(a: DiskApp, b: DiskApp): Int {
        val sa = a.readBps + a.writeBps
        val sb = b.readBps + b.writeBps
        // Busiest first by combined read and write rate; swapped arguments make it descending.
        return compareValues(sb, sa)
    }
}
