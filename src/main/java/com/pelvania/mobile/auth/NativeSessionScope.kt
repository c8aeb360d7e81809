/*
 * Builds a normalized identity for a native auth session and checks snapshots against it.
 * nativeSessionScope trims the snapshot's fields, and completeNativeSessionScopeOrNull returns
 * null when a required field is empty. The stableKey of a complete scope is what the matches
 * functions compare, and its SHA-256 fingerprint is what nativeSessionScopeFingerprint returns.
 */
package com.pelvania.mobile.auth

import java.security.MessageDigest

data class NativeSessionScope(
    val authProvider: String,
    val baseUrl: String,
    val accountId: String,
    val endpointId: String,
    val installationId: String,
    val sessionId: String,
) {
    /**
     * Prefixing each part with its length keeps keys unambiguous: ("ab","c") gives "2:ab1:c",
     * while ("a","bc") gives "1:a2:bc".
     */
    val stableKey: String
        get() = listOf(authProvider, baseUrl, accountId, endpointId, installationId, sessionId)
            .joinToString(separator = "") { "${it.length}:$it" }

    /**
     * Hex-encodes the SHA-256 of stableKey's UTF-8 bytes, giving 64 lowercase characters.
     */
    val fingerprint: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(stableKey.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
}

internal fun NativeAuthSessionSnapshot.nativeSessionScope(): NativeSessionScope =
    NativeSessionScope(
        authProvider = authProvider.trim(),
        baseUrl = baseUrl.trim().trimEnd('/'),
        accountId = accountId.trim(),
        endpointId = endpointId.trim(),
        installationId = installationId.orEmpty().trim(),
        sessionId = sessionId.orEmpty().trim(),
    )

/** Returns null unless every required scope field is present. */
internal fun NativeAuthSessionSnapshot.completeNativeSessionScopeOrNull(): NativeSessionScope? {
    val scope = nativeSessionScope()
    val complete = scope.authProvider.isNotEmpty() &&
        scope.baseUrl.isNotEmpty() &&
        scope.accountId.isNotEmpty() &&
        scope.endpointId.isNotEmpty() &&
        scope.sessionId.isNotEmpty() &&
        // Debug sessions may lack an installation id; all other providers require one.
        (scope.authProvider == "pelvania_debug" || scope.installationId.isNotEmpty())
    return scope.takeIf { complete }
}

internal fun NativeAuthSessionSnapshot.nativeSessionScopeFingerprint(): String? =
    completeNativeSessionScopeOrNull()?.fingerprint

internal fun NativeAuthSessionSnapshot.matchesNativeSessionScope(expectedScopeKey: String): Boolean =
    completeNativeSessionScopeOrNull()?.stableKey == expectedScopeKey

internal fun NativeAuthSessionSnapshot.matchesExpectedNativeSessionScope(
    expectedAccountId: String,
    expectedScopeKey: String?,
): Boolean {
    val account = expectedAccountId.trim()
    // A null or empty expected key fails at once instead of being compared.
    val key = expectedScopeKey?.takeIf { it.isNotEmpty() } ?: return false
    // A blank expected account fails. Otherwise the account is checked after trimming, in addition
    // to the full scope key comparison.
    return account.isNotEmpty() && accountId.trim() == account && matchesNativeSessionScope(key)
}
