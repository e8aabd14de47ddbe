package com.welsalio.toolbox.ui.screens

import com.welsalio.toolbox.data.ThreadRecSource

/** Lists the available thread records. */
internal suspend fun loadThreadRecords(): List<ThreadRecSource.Record> =
    ThreadRecSource.list()
