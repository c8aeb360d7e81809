/*
 * OTP-sending handler that passes the operation name "sendOtp" to unsupported.
 */
package com.pelvania.mobile.auth

internal suspend fun sendOtpUnsupported(
    phoneNumber: String,
    otpPurpose: String,
): NativeOtpChallenge = unsupported("sendOtp")
