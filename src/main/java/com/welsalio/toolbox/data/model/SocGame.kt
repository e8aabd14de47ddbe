package com.welsalio.toolbox.data.model

/** A game: its shown name and package name. */
data class SocGame(val name: String, val pkg: String)
