/*
 * Calls OTP verification directly, with no retry, registry update or saving.
 */
package com.pelvania.mobile.auth

suspend fun AuthSessionRepository.verifyOtpAccountSession(
    challengeId: String,
    phoneNumber: String,
    code: String,
): NativeAuthSessionSnapshot = verifyOtpCall(challengeId, phoneNumber, code)
