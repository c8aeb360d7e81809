/*
 * A two-argument send-OTP function that ignores the email and purpose and calls unsupported with
 * the name "sendOtp".
 */
package com.pelvania.mobile.auth

private class UnsupportedSendOtpLambda : suspend (String, String) -> com.pelvania.mobile.auth.NativeOtpChallenge {
    override suspend operator fun invoke(email: String, purpose: String) =
        unsupported("sendOtp")
}
