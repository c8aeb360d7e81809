/*
 * Calls the MFA verification dependency directly, skipping the retry, registry update, profile
 * resolution and saving done by verifyPasswordLoginMfa.
 */
package com.pelvania.mobile.auth

suspend fun AuthSessionRepository.verifyPasswordLoginMfaAccountSession(
    challengeId: String,
    phoneNumber: String,
    code: String,
    currentSession: NativeAuthSessionSnapshot?,
): NativeAuthSessionSnapshot = verifyPasswordMfaCall(challengeId, phoneNumber, code, currentSession)
