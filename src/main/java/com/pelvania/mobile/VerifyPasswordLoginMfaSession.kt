/*
 * Completes the second factor of a password login by passing along the existing challenge session,
 * then publishes the verified session; exceptions mark pending profile hydration and are rethrown.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun MainActivity.verifyPasswordLoginMfaSession(
    challengeId: String,
    email: String,
    code: String,
    challengeSession: NativeAuthSessionSnapshot?,
): NativeAuthSessionSnapshot = try {
    val authSessionViewModel = getAuthSessionViewModel()
    authSessionViewModel.verifyPasswordLoginMfa(
        challengeId = challengeId,
        phoneNumber = email,
        code = code,
        currentSession = challengeSession,
    ).also { handleAuthSessionChanged(it) }
} catch (error: Exception) {
    markPendingProfileHydrationAfterAuthFailure(error)
    throw error
}
