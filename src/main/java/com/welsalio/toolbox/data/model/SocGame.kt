package com.welsalio.toolbox.data.model

/** Oyun: görünen ad ve paket adı. */
data class SocGame(val name: String, val pkg: String)
