/*
 * Logs auth-flow diagnostics to Logcat: events at info level, and failures at error level with the
 * throwable attached and any API status and non-blank code added as fields.
 */
package com.pelvania.mobile.auth

import android.util.Log

class LogcatAuthFlowDiagnostics : AuthFlowDiagnostics {
    override fun event(name: String, fields: Map<String, String>) {
        Log.i(TAG, formatEvent(name, fields))
    }

    override fun failure(name: String, error: Throwable) {
        val apiError = error as? NativeAuthApiException
        val diagnosticFields = buildMap {
            apiError?.statusCode?.let { put("status", it.toString()) }
            apiError?.code?.takeIf(String::isNotBlank)?.let { put("code", it) }
            put("error", error::class.java.simpleName)
        }
        Log.e(TAG, formatEvent(name, diagnosticFields), error)
    }

    private fun formatEvent(name: String, fields: Map<String, String>): String {
        // Blank keys are dropped and keys sorted, so name login with fields b=" 2", a=x renders as
        // "event=login a=x b=2".
        val renderedFields = fields
            .filterKeys(String::isNotBlank)
            .toSortedMap()
            .entries
            .joinToString(separator = " ") { (key, value) -> "$key=${value.trim()}" }
        return if (renderedFields.isEmpty()) "event=$name" else "event=$name $renderedFields"
    }

    private companion object {
        const val TAG = "PelvaniaAuthFlow"
    }
}
