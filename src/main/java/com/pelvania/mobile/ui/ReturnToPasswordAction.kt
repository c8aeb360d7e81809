/*
 * Returns the auth flow to password mode by resetting its flow-local fields through a reducer. On
 * invoke, it reads every phone, OTP, MFA, reset, message and cooldown state into one snapshot.
 * NativeAuthFlowLocalStateReducer.returnToPassword computes the new values from that snapshot,
 * which are written back into the same holders before the mode changes.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReturnToPasswordAction(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val phoneInput: MutableState<String>,
    private val otpChallengeId: MutableState<String>,
    private val otpCode: MutableState<String>,
    private val mfaChallengeId: MutableState<String>,
    private val mfaCode: MutableState<String>,
    private val resetPhoneInput: MutableState<String>,
    private val resetChallengeId: MutableState<String>,
    private val resetCode: MutableState<String>,
    private val resetPassword: MutableState<String>,
    private val resetConfirmPassword: MutableState<String>,
    private val helperText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val otpCooldownSec: MutableIntState,
    private val resetCooldownSec: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Capturing all fields first gives the reducer one consistent view, rather than reading
        // states while they are being overwritten.
        val flowState = currentFlowLocalState(
            phoneInputState = phoneInput,
            otpChallengeIdState = otpChallengeId,
            otpCodeState = otpCode,
            mfaChallengeIdState = mfaChallengeId,
            mfaCodeState = mfaCode,
            resetPhoneInputState = resetPhoneInput,
            resetChallengeIdState = resetChallengeId,
            resetCodeState = resetCode,
            resetPasswordState = resetPassword,
            resetConfirmPasswordState = resetConfirmPassword,
            helperTextState = helperText,
            errorTextState = errorText,
            otpCooldownSecState = otpCooldownSec,
            resetCooldownSecState = resetCooldownSec,
        )
        // The same fourteen holders must be passed here as above, or a value read from one state
        // would be written into another.
        applyFlowLocalState(
            phoneInputState = phoneInput,
            otpChallengeIdState = otpChallengeId,
            otpCodeState = otpCode,
            mfaChallengeIdState = mfaChallengeId,
            mfaCodeState = mfaCode,
            resetPhoneInputState = resetPhoneInput,
            resetChallengeIdState = resetChallengeId,
            resetCodeState = resetCode,
            resetPasswordState = resetPassword,
            resetConfirmPasswordState = resetConfirmPassword,
            helperTextState = helperText,
            errorTextState = errorText,
            otpCooldownSecState = otpCooldownSec,
            resetCooldownSecState = resetCooldownSec,
            localState = NativeAuthFlowLocalStateReducer.returnToPassword(flowState),
        )
        // The mode switches last, so the password screen appears with its fields already reduced.
        onModeChange(NativeAuthMode.PASSWORD)
    }
}
