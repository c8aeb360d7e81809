/*
 * Adapts PlatformPelvaniaAuthClient.verifyOtp to a suspending three-argument function; it passes
 * the email, purpose and code in that order and returns the resulting session snapshot.
 */
package com.pelvania.mobile.auth

private class VerifyOtpReference(private val receiver: com.pelvania.mobile.auth.PlatformPelvaniaAuthClient) : suspend (String, String, String) -> com.pelvania.mobile.auth.NativeAuthSessionSnapshot {
    override suspend operator fun invoke(
        email: String,
        purpose: String,
        code: String,
    ) = receiver.verifyOtp(email, purpose, code)
}
