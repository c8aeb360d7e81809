/*
 * Requests a password-reset OTP for an already normalized phone number and stores the challenge
 * that comes back. launchBusyAction runs onSendOtp in the given scope, using the busy, error and
 * helper states, and clears the helper text at the start. On success it writes the challenge ID,
 * an optional prefilled code, a notice and the cooldown into the reset states.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeOtpChallenge
import com.pelvania.mobile.runtime.RuntimeConfig
import kotlinx.coroutines.CoroutineScope

internal class ResetOtpSendAction(
    private val runtimeConfig: RuntimeConfig,
    private val resetChallengeIdState: MutableState<String>,
    private val resetCodeState: MutableState<String>,
    private val helperTextState: MutableState<String>,
    private val resetCooldownSecState: MutableIntState,
    private val onSendOtp: suspend (
        phoneNumber: String,
        scene: String,
        consentPolicies: List<NativeAccountConsentPolicy>,
    ) -> NativeOtpChallenge,
    private val normalizedResetPhoneNumber: String,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        launchBusyAction(
            scope = scope,
            busy = busyState,
            errorText = errorTextState,
            helperText = helperTextState,
            clearHelperTextOnStart = true,
            onSuccess = { challenge ->
                resetChallengeIdState.value = challenge.challengeId
                resolveOtpChallengePrefillCode(challenge, runtimeConfig.ipDebugMode)?.let {
                    resetCodeState.value = it
                }
                helperTextState.value =
                    releaseOtpChallengeNotice(challenge, runtimeConfig.ipDebugMode)
                resetCooldownSecState.intValue = otpCooldownSeconds(challenge)
            },
            action = {
                onSendOtp(normalizedResetPhoneNumber, "password_reset", emptyList())
            },
        )
    }
}
