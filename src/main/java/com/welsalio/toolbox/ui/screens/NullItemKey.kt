package com.welsalio.toolbox.ui.screens

// Default lazy item key/contentType: always null.
internal object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so one shared instance serves every list.
     */
    override fun invoke(p1: Any?): Any? = null
}
