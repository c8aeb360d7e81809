/*
 * Adapts the three-argument OTP sender into a no-argument suspend call, supplying the fixed phone
 * number and the literal "login_register".
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeOtpChallenge

internal class SendOtpSuspendLambda(
    private val onSendOtp: suspend (String, String, List<NativeAccountConsentPolicy>) ->
        NativeOtpChallenge,
    private val normalizedPhoneNumber: String,
    private val accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
) : suspend () -> NativeOtpChallenge {
    /**
     * Policies are read from state on each call, so edits made after construction are sent.
     */
    override suspend fun invoke(): NativeOtpChallenge {
        return onSendOtp(
            normalizedPhoneNumber,
            "login_register",
            accountConsentPolicies.value,
        )
    }
}
