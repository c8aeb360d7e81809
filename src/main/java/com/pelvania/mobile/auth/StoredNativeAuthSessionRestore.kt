/*
 * Decides whether a stored native auth session is kept, refreshed or cleared, and compares session
 * snapshots. The restore decision checks base URL, then endpoint and installation binding, then
 * idle timeout, and returns CLEAR at the first failure. A session that passes all three is kept
 * while its access token is unexpired. An expired one is refreshed only when the recovery policy
 * allows it. The comparison helpers widen step by step: identity fields, then provider and session
 * ID, with tokens compared separately.
 */
package com.pelvania.mobile.auth

/**
 * True only for an incomplete-registration stage when issuedInCurrentProcess is false; by default
 * that flag comes from the registry lookup, but callers may pass it directly.
 */
fun shouldDiscardInterruptedRegistrationSession(
    session: NativeAuthSessionSnapshot,
    issuedInCurrentProcess: Boolean = NativeOnboardingProcessSessionRegistry.contains(session)
): Boolean = session.authStage.isIncompleteRegistration() && !issuedInCurrentProcess

/**
 * A null session or a non-finishing activity always yields false.
 */
fun shouldClearIncompleteRegistrationOnActivityExit(
    session: NativeAuthSessionSnapshot?,
    activityFinishing: Boolean
): Boolean = activityFinishing && session?.authStage?.isIncompleteRegistration() == true

fun resolveStoredNativeAuthSessionRestoreAction(
    session: NativeAuthSessionSnapshot,
    currentBaseUrl: String? = null,
    currentEndpointId: String? = null,
    currentInstallationId: String? = null,
    lastOpenedAtEpochMs: Long = 0L,
    nowEpochMs: Long = System.currentTimeMillis()
): StoredNativeAuthSessionRestoreAction {
    if (!session.matchesRuntimeBaseUrl(currentBaseUrl)) {
        return StoredNativeAuthSessionRestoreAction.CLEAR
    }
    if (!session.matchesRuntimeIdentityBinding(currentEndpointId, currentInstallationId)) {
        return StoredNativeAuthSessionRestoreAction.CLEAR
    }
    // Runs before the expiry check, so an idle session is cleared even if its token is still
    // valid.
    if (NativeAuthSessionRecoveryPolicy.isPastIdleTimeout(lastOpenedAtEpochMs, nowEpochMs)) {
        return StoredNativeAuthSessionRestoreAction.CLEAR
    }
    return when {
        !session.isAccessTokenExpired(nowEpochMs) ->
            StoredNativeAuthSessionRestoreAction.KEEP
        NativeAuthSessionRecoveryPolicy.shouldAttemptAutomaticRefresh(session) ->
            StoredNativeAuthSessionRestoreAction.REFRESH
        else -> StoredNativeAuthSessionRestoreAction.CLEAR
    }
}

private fun NativeAuthSessionSnapshot.matchesRuntimeBaseUrl(
    currentBaseUrl: String?
): Boolean {
    val expectedBaseUrl = currentBaseUrl.normalizeSessionBaseUrl()
    // A null or blank current base URL disables this check; otherwise both sides are trimmed and
    // lose trailing slashes, so " abc// " equals "abc".
    if (expectedBaseUrl.isEmpty()) {
        return true
    }
    return baseUrl.normalizeSessionBaseUrl() == expectedBaseUrl
}

private fun NativeAuthSessionSnapshot.matchesRuntimeIdentityBinding(
    currentEndpointId: String?,
    currentInstallationId: String?
): Boolean {
    val expectedEndpointId = currentEndpointId?.trim()?.takeIf { it.isNotEmpty() }
    // The endpoint is compared only when a non-blank current endpoint ID is given.
    if (expectedEndpointId != null && endpointId.trim() != expectedEndpointId) {
        return false
    }
    // Only this provider also needs an installation match; other providers pass here.
    if (authProvider != "platform_native_account") {
        return true
    }
    // For this provider a missing or blank current installation ID always fails, and a blank
    // stored ID never matches.
    val expectedInstallationId = currentInstallationId?.trim()?.takeIf { it.isNotEmpty() }
        ?: return false
    return installationId?.trim()?.takeIf { it.isNotEmpty() } ==
        expectedInstallationId
}

private fun String?.normalizeSessionBaseUrl(): String =
    orEmpty().trim().trimEnd('/')

fun NativeAuthSessionSnapshot.matchesSessionIdentity(
    other: NativeAuthSessionSnapshot
): Boolean =
    baseUrl == other.baseUrl &&
        accountId == other.accountId &&
        endpointId == other.endpointId &&
        installationId == other.installationId

fun NativeAuthSessionSnapshot.matchesSessionGeneration(
    other: NativeAuthSessionSnapshot
): Boolean =
    matchesSessionIdentity(other) &&
        authProvider == other.authProvider &&
        normalizedSessionId(sessionId) == normalizedSessionId(other.sessionId)

private fun normalizedSessionId(sessionId: String?): String? =
    sessionId?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Compares tokens only, without checking identity fields.
 */
fun NativeAuthSessionSnapshot.hasSameSessionCredentials(
    other: NativeAuthSessionSnapshot
): Boolean =
    accessToken == other.accessToken && refreshToken == other.refreshToken
