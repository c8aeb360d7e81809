/*
 * Calls the given sendOtpCall with the phone number and purpose, and returns its challenge.
 */
package com.pelvania.mobile.auth

internal suspend fun sendOtpWithConsents(
    sendOtpCall: suspend (String, String) -> NativeOtpChallenge,
    phoneNumber: String,
    otpPurpose: String,
    consentPolicies: List<NativeAccountConsentPolicy>,
): NativeOtpChallenge = sendOtpCall(phoneNumber, otpPurpose)
