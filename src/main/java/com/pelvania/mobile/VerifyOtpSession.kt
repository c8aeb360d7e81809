/*
 * Verifies a one-time code against a challenge and publishes the resulting session to the
 * activity. On any exception it flags pending profile hydration before rethrowing.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun MainActivity.verifyOtpSession(
    challengeId: String,
    email: String,
    code: String,
): NativeAuthSessionSnapshot = try {
    val authSessionViewModel = getAuthSessionViewModel()
    val nextSession = authSessionViewModel.verifyOtp(
        challengeId = challengeId,
        phoneNumber = email,
        code = code,
    )
    handleAuthSessionChanged(nextSession)
    nextSession
} catch (error: Exception) {
    markPendingProfileHydrationAfterAuthFailure(error)
    throw error
}
