/*
 * Target, otpLogin and code are unread; unsupported("verifyOtp") supplies the snapshot.
 */
package com.pelvania.mobile.auth

private class VerifyOtpCall {
    suspend operator fun invoke(target: String, otpLogin: String, code: String): NativeAuthSessionSnapshot =
        unsupported("verifyOtp")
}
