package com.welsalio.toolbox.data.model

// ----- Device frequency capability -----

data class DeviceFreqs(
    val small: List<Long>,   // available small-cluster frequencies
    val big: List<Long>,     // available big-cluster frequencies
)
