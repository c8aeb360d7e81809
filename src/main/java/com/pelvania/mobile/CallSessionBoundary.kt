/*
 * Decides whether active call state must be cleared when the auth session changes. Checks run from
 * coarse to fine: account id, then server base URL, then endpoint id, then auth session id, and
 * the first mismatch clears. Base URL and endpoint id only count when both sides are non-blank.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.matchesCallAuthSessionBoundary

internal fun shouldClearCallStateForSessionBoundary(
    previousSession: NativeAuthSessionSnapshot?,
    nextSession: NativeAuthSessionSnapshot?
): Boolean {
    val previousAccountId = previousSession?.accountId?.trim().orEmpty()
    val nextAccountId = nextSession?.accountId?.trim().orEmpty()
    // Signing out clears only if an account was signed in; going from no account to no account
    // keeps state.
    if (nextAccountId.isEmpty()) {
        return previousAccountId.isNotEmpty()
    }
    // A first sign-in has no earlier call to clear.
    if (previousAccountId.isEmpty()) {
        return false
    }
    if (previousAccountId != nextAccountId) {
        return true
    }
    val previousBaseUrl = previousSession?.baseUrl?.trim().orEmpty()
    val nextBaseUrl = nextSession?.baseUrl?.trim().orEmpty()
    if (previousBaseUrl.isNotEmpty() && nextBaseUrl.isNotEmpty() && previousBaseUrl != nextBaseUrl) {
        return true
    }
    val previousEndpointId = previousSession?.endpointId?.trim().orEmpty()
    val nextEndpointId = nextSession?.endpointId?.trim().orEmpty()
    if (previousEndpointId.isNotEmpty() && nextEndpointId.isNotEmpty() && previousEndpointId != nextEndpointId) {
        return true
    }
    if (previousSession == null || nextSession == null) {
        return true
    }
    // When account, URL and endpoint all agree, the session-id comparison decides.
    return !matchesCallAuthSessionBoundary(previousSession, nextSession)
}

/**
 * Both sessions belong to the same account; when both name their auth session, it is the same one.
 */
internal fun matchesCallAuthSessionBoundary(
    previousSession: NativeAuthSessionSnapshot,
    nextSession: NativeAuthSessionSnapshot
): Boolean {
    val previousSessionId = previousSession.sessionId?.trim().orEmpty()
    val nextSessionId = nextSession.sessionId?.trim().orEmpty()
    // Example: ids "s1" and blank match, but "s1" and "s2" do not.
    return previousSession.accountId.trim() == nextSession.accountId.trim() &&
        (previousSessionId.isEmpty() || nextSessionId.isEmpty() || previousSessionId == nextSessionId)
}
