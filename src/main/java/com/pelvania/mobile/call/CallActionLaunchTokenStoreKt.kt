/*
 * Supplies shared helpers for launch tokens: an expiry test for stored records, random token
 * generation, a common lock object for stores, and the identity string that tokens are bound to. A
 * token is issued against an identity built here and is later matched against the identity rebuilt
 * from the same fields.
 */
package com.pelvania.mobile.call

import java.security.SecureRandom
import java.util.Base64

private val callActionLaunchSecureRandom = SecureRandom()

private const val CALL_ACTION_TOKEN_TTL_MS = 60_000L

private const val CALL_ACTION_TOKEN_STORAGE_VERSION = "v2"

/**
 * A record with a non-positive issue time is always expired; otherwise the 60 s TTL is inclusive:
 * issued at 1000 and checked at 61000 gives 60000 >= 60000, so it is expired.
 */
internal fun CallActionLaunchTokenRecord.isExpired(
    nowEpochMs: Long = System.currentTimeMillis(),
): Boolean =
    issuedAtEpochMs <= 0L ||
        nowEpochMs - issuedAtEpochMs >= CALL_ACTION_TOKEN_TTL_MS

internal fun generateCallActionLaunchToken(): String {
    val bytes = ByteArray(32)

    // Calls on the shared generator are serialized.
    synchronized(callActionLaunchSecureRandom) {
        callActionLaunchSecureRandom.nextBytes(bytes)
    }

    // 32 bytes encode to 43 URL-safe characters.
    return Base64.getUrlEncoder()
        .withoutPadding()
        .encodeToString(bytes)
}

internal val callActionLaunchTokenStoreLock = Any()

fun buildCallActionLaunchTokenIdentity(
    action: String,
    callSessionId: String?,
    accountId: String?,
    spaceId: String?,
    actionNonce: String?,
    canonicalVersion: Long = 0L,
    actionDeadlineEpochMs: Long,
    authSessionId: String? = null,
): String {
    // Nulls become empty fields, the action is trimmed and lowercased, and a canonicalVersion of 0
    // or below is left empty, so versions 0 and -5 give the same identity.
    val fields = listOf(
        action.trim().lowercase(),
        callSessionId?.trim().orEmpty(),
        accountId?.trim().orEmpty(),
        spaceId?.trim().orEmpty(),
        actionNonce?.trim().orEmpty(),
        canonicalVersion.takeIf { it > 0L }?.toString().orEmpty(),
        actionDeadlineEpochMs.toString(),
        authSessionId?.trim().orEmpty(),
    )

    // Joining with NUL keeps every field in its fixed position even when fields are empty.
    return fields.joinToString(separator = "\u0000")
}
