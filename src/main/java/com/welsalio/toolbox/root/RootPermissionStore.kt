/*
 * Stores one root-authorization flag in a private SharedPreferences file. It reads false until
 * markAuthorized writes true, and markDenied sets it back to false.
 */
package com.welsalio.toolbox.root

import android.content.Context
import androidx.core.content.edit

object RootPermissionStore {
    private const val PREFS_NAME = "root_permission"
    private const val KEY_AUTHORIZED = "authorized"

    fun isAuthorized(context: Context): Boolean {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTHORIZED, false)
    }

    fun markAuthorized(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putBoolean(KEY_AUTHORIZED, true) }
    }

    fun markDenied(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit { putBoolean(KEY_AUTHORIZED, false) }
    }

    /**
     * Returns the cached flag unchanged, so loading runs before a probe only when authorization
     * was already recorded.
     */
    internal fun shouldLoadBeforeProbe(cachedAuthorized: Boolean): Boolean = cachedAuthorized
}
