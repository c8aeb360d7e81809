/*
 * Turns an OTP send request into a no-argument callback. On invoke it passes launchBusyAction the
 * coroutine scope, the busy flag, the error and helper text states and a true flag. It also passes
 * an OtpSendAction built over the challenge id, code, helper text and cooldown states, and a
 * SendOtpSuspendLambda that makes the request. The phone number is fixed when this object is
 * built, but the consent policies are read from their state only when the request runs.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.runtime.RuntimeConfig

import kotlinx.coroutines.CoroutineScope

internal class OtpSendBusyAction(
    private val runtimeConfig: RuntimeConfig,
    private val otpChallengeId: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val helperText: MutableState<String>,
    private val otpCooldownSec: MutableIntState,
    private val onSendOtp: suspend (String, String, List<NativeAccountConsentPolicy>) ->
        NativeOtpChallenge,
    private val normalizedPhoneNumber: String,
    private val accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A new OtpSendAction and SendOtpSuspendLambda are created on every invoke, both built
        // over the same state holders given here.
        launchBusyAction(
            scope,
            busy,
            errorText,
            helperText,
            true,
            OtpSendAction(
                runtimeConfig = runtimeConfig,
                otpChallengeId = otpChallengeId,
                otpCode = otpCode,
                helperText = helperText,
                otpCooldownSec = otpCooldownSec,
            ),
            SendOtpSuspendLambda(
                onSendOtp = onSendOtp,
                normalizedPhoneNumber = normalizedPhoneNumber,
                accountConsentPolicies = accountConsentPolicies,
            ),
        )
    }
}
