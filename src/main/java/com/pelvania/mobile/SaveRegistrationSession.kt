/*
 * Saves the registration profile against a challenge session, marks adoption as pending, then
 * publishes the new session; a registration in-flight flag brackets the whole call.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun MainActivity.saveRegistrationSession(
    challengeSession: NativeAuthSessionSnapshot?,
    sex: String,
    birthDate: String,
    displayName: String,
    avatarKey: String,
): NativeAuthSessionSnapshot {
    // Cleared in finally, so the flag drops whether saving succeeds or throws.
    nativeRegistrationInFlight = true
    try {
        val authSessionViewModel = getAuthSessionViewModel()
        // A null challenge session fails at requireNotNull with IllegalArgumentException, which
        // the catch also routes through preserveRegistrationSessionAfterFailure.
        val nextSession = authSessionViewModel.saveRegistrationProfile(
            session = requireNotNull(challengeSession) { "注册会话已失效，请重新登录。" },
            displayName = displayName,
            sex = sex,
            birthDate = birthDate,
            avatarMediaKey = avatarKey,
        )
        markAdoptionPendingAfterRegistration(
            challengeSession = challengeSession,
            nextSession = nextSession,
        )
        handleAuthSessionChanged(nextSession)
        return nextSession
    } catch (error: Exception) {
        preserveRegistrationSessionAfterFailure(error)
        throw error
    } finally {
        nativeRegistrationInFlight = false
        if (sessionMirrorStore != null) {
            rememberSessionMirrorRevision()
        }
    }
}
