/*
 * Groups five optional Int values, each defaulting to null, so a partly filled entry can still be
 * built.
 */
package com.welsalio.toolbox.data.model

data class LearnEntry(val ma: Int? = null, val pw: Int? = null, val dur: Int? = null, val sess: Int? = null, val safe: Int? = null)
