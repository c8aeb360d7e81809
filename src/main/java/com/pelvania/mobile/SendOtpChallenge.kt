/*
 * Requests a one-time-code challenge for the email and purpose, forwarding the accepted consent
 * policies; failures propagate with no hydration marking or session update.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeOtpChallenge

internal suspend fun MainActivity.sendOtpChallenge(
    email: String,
    purpose: String,
    consentPolicies: List<NativeAccountConsentPolicy>,
): NativeOtpChallenge {
    val authSessionViewModel = getAuthSessionViewModel()
    return authSessionViewModel.sendOtp(
        phoneNumber = email,
        purpose = purpose,
        acceptedConsentPolicies = consentPolicies,
    )
}
