/*
 * Adds notification-session checks to auth session snapshots. A boundary is shared only when
 * session identity matches and both sides carry the same non-blank session id. The key joins
 * trimmed base URL, account, endpoint, installation and session with "|".
 */
package com.pelvania.mobile.push

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.matchesSessionIdentity

internal fun NativeAuthSessionSnapshot.matchesNotificationSessionBoundary(
    other: NativeAuthSessionSnapshot,
): Boolean {
    if (!matchesSessionIdentity(other)) {
        return false
    }
    val thisSession = sessionId.trimToNull()
    val otherSession = other.sessionId.trimToNull()
    // A blank or missing session id on either side means no shared boundary, even when identities
    // match.
    return thisSession != null && otherSession != null && thisSession == otherSession
}

internal fun NativeAuthSessionSnapshot.hasNotificationSessionGeneration(): Boolean =
    sessionId.trimToNull() != null

internal fun NativeAuthSessionSnapshot.notificationSessionBoundaryKey(): String {
    return listOf(
      baseUrl.trim().trimEnd('/'),
      accountId.trim(),
      endpointId.trim(),
      installationId.trimToNull().orEmpty(),
      sessionId.trimToNull().orEmpty(),
    ).joinToString("|")
}

private fun String?.trimToNull(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }
