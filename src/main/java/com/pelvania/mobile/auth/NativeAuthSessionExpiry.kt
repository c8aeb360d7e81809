/*
 * Decides token expiry and runtime readiness for a session snapshot by parsing ISO-8601 instants
 * and comparing them against a caller-supplied clock. Realtime runs only for a ready session whose
 * access token has not expired.
 */
package com.pelvania.mobile.auth

import java.time.Instant

fun NativeAuthSessionSnapshot.isAccessTokenExpired(
    nowEpochMs: Long = System.currentTimeMillis(),
): Boolean {
    val expiresAtEpochMs = parseSessionInstantEpochMillis(expiresAt)
    // A missing or unparseable expiry counts as not expired, while an expiry equal to now counts
    // as expired.
    return expiresAtEpochMs != null && expiresAtEpochMs <= nowEpochMs
}

fun NativeAuthSessionSnapshot.isRefreshTokenExpired(
    nowEpochMs: Long = System.currentTimeMillis(),
): Boolean {
    val refreshExpiresAtEpochMs = parseSessionInstantEpochMillis(refreshExpiresAt)
    return refreshExpiresAtEpochMs != null && refreshExpiresAtEpochMs <= nowEpochMs
}

fun shouldRunRealtimeForSession(
    session: NativeAuthSessionSnapshot?,
    nowEpochMs: Long = System.currentTimeMillis(),
): Boolean {
    // A null session yields false.
    return session?.isReadyForPelvaniaRuntime() == true &&
        session.isAccessTokenExpired(nowEpochMs) == false
}

fun NativeAuthSessionSnapshot.isReadyForPelvaniaRuntime(): Boolean {
    return authStage == NativeAuthStage.COMPLETE &&
        this.hasAuthoritativePelvaniaProductProfile() &&
        productProfileStatus == NativeProductProfileStatus.COMPLETE
}

private fun parseSessionInstantEpochMillis(value: String): Long? {
    val normalizedValue = value.trim()
    if (normalizedValue.isEmpty()) {
        return null
    }
    // Blank text and text that is not ISO-8601 both return null instead of throwing.
    return runCatching {
        Instant.parse(normalizedValue).toEpochMilli()
    }.getOrNull()
}
