/*
 * Logs a warning under the PelvaniaStartup tag when push session-boundary cleanup fails, naming
 * the account id and attaching the throwable.
 */
package com.pelvania.mobile

import android.util.Log

internal object PushCleanupFailureLogger : (String, Throwable) -> Unit {
    override fun invoke(accountId: String, error: Throwable) {
        Log.w(
            "PelvaniaStartup",
            "Failed to complete push session-boundary cleanup for account=$accountId",
            error,
        )
    }
}
