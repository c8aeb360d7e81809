/*
 * Exposes the raw password-reset call without tracing, mismatch retry or session clearing.
 */
package com.pelvania.mobile.auth

suspend fun AuthSessionRepository.resetPasswordResult(
    challengeId: String,
    phoneNumber: String,
    code: String,
    newPassword: String,
    currentSession: NativeAuthSessionSnapshot?,
): NativePasswordResetResult = resetPasswordCall(
    challengeId,
    phoneNumber,
    code,
    newPassword,
    currentSession,
)
