/*
 * Strips sensitive key=value pairs and URLs from diagnostic text. The debug, info and warn loggers
 * never call their message lambdas, and the error logger writes only a fixed line.
 */
package com.pelvania.mobile.lifecapsule

import android.util.Log

private const val LIFE_CAPSULE_DIAGNOSTICS_TAG = "LifeCapsule"

private val lifeCapsuleSensitiveValuePattern = Regex(
  """(?i)\b(?:uri|source|active|refreshed|mediaKey|remoteMediaKey|owner|ownerAccountId|remoteOwnerAccountId|accountId|clipId|memberId|remoteClipId|logId|path|file|fileName|title|name)=([^\s,}]+)""",
)

private val lifeCapsuleUrlPattern = Regex("""(?i)https?://[^\s]+""")

/**
 * Key pass runs first and keeps key names: "logId=abc, path=/x" becomes "logId=<redacted>,
 * path=<redacted>".
 */
internal fun redactLifeCapsuleDiagnostic(message: String): String {
  return message
    .replace(lifeCapsuleSensitiveValuePattern) { match ->
      "${match.value.substringBefore('=')}=<redacted>"
    }
    .replace(lifeCapsuleUrlPattern, "<redacted-url>")
}

/**
 * Returns null when the error, its message, or the trimmed message is empty.
 */
internal fun lifeCapsuleDiagnosticErrorMessage(error: Throwable?): String? {
  return error
    ?.message
    ?.trim()
    ?.takeIf(String::isNotEmpty)
    ?.let(::redactLifeCapsuleDiagnostic)
}

internal fun lifeCapsuleDebugLog(message: () -> String) {}

internal fun lifeCapsuleInfoLog(message: () -> String) {}

internal fun lifeCapsuleWarnLog(message: () -> String) {}

internal fun lifeCapsuleErrorLog(operation: String, error: Throwable? = null) {
  runCatching {
    Log.e(LIFE_CAPSULE_DIAGNOSTICS_TAG, "Life Capsule operation failed.")
  }
}
