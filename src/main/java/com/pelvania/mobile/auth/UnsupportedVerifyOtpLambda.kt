/*
 * A verify-OTP function that ignores the email, purpose and code and calls unsupported with the
 * name "verifyOtp".
 */
package com.pelvania.mobile.auth

private class UnsupportedVerifyOtpLambda : suspend (String, String, String) -> com.pelvania.mobile.auth.NativeAuthSessionSnapshot {
    override suspend operator fun invoke(
        email: String,
        purpose: String,
        code: String,
    ) = unsupported("verifyOtp")
}
