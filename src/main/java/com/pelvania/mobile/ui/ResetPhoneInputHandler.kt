/*
 * Handles typing in the reset phone field by passing the raw text through sanitizeMainlandPhone.
 * The whole flow state is reduced only when the result differs from the stored reset phone. The
 * reduction snapshots all fourteen shared states with currentFlowLocalState and passes that
 * snapshot and the new number to NativeAuthFlowLocalStateReducer.onResetPhoneChanged. The outcome
 * is then written back with applyFlowLocalState. This handler never writes resetPhoneInputState
 * directly, so any new value there comes from the reducer's output.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetPhoneInputHandler(
    private val resetPhoneInputState: MutableState<String>,
    private val phoneInputState: MutableState<String>,
    private val otpChallengeIdState: MutableState<String>,
    private val otpCodeState: MutableState<String>,
    private val mfaChallengeIdState: MutableState<String>,
    private val mfaCodeState: MutableState<String>,
    private val resetChallengeIdState: MutableState<String>,
    private val resetCodeState: MutableState<String>,
    private val resetPasswordState: MutableState<String>,
    private val resetConfirmPasswordState: MutableState<String>,
    private val helperTextState: MutableState<String>,
    private val errorTextState: MutableState<String>,
    private val otpCooldownSecState: MutableIntState,
    private val resetCooldownSecState: MutableIntState,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        // Because the check uses the sanitized form, input that sanitizes to the current value
        // causes no reduction. For example, retyping the stored number leaves the challenge, code,
        // password and cooldown states as they were.
        val sanitized = sanitizeMainlandPhone(raw)
        // The reset flow state is only rebuilt when the sanitized number actually changes.
        if (sanitized != resetPhoneInputState.value) {
            // The snapshot is taken before the new number is applied, so the reducer receives the
            // previous reset phone and the sanitized replacement as separate inputs.
            applyFlowLocalState(
                phoneInputState = phoneInputState,
                otpChallengeIdState = otpChallengeIdState,
                otpCodeState = otpCodeState,
                mfaChallengeIdState = mfaChallengeIdState,
                mfaCodeState = mfaCodeState,
                resetPhoneInputState = resetPhoneInputState,
                resetChallengeIdState = resetChallengeIdState,
                resetCodeState = resetCodeState,
                resetPasswordState = resetPasswordState,
                resetConfirmPasswordState = resetConfirmPasswordState,
                helperTextState = helperTextState,
                errorTextState = errorTextState,
                otpCooldownSecState = otpCooldownSecState,
                resetCooldownSecState = resetCooldownSecState,
                localState = NativeAuthFlowLocalStateReducer.onResetPhoneChanged(
                    currentFlowLocalState(
                        phoneInputState = phoneInputState,
                        otpChallengeIdState = otpChallengeIdState,
                        otpCodeState = otpCodeState,
                        mfaChallengeIdState = mfaChallengeIdState,
                        mfaCodeState = mfaCodeState,
                        resetPhoneInputState = resetPhoneInputState,
                        resetChallengeIdState = resetChallengeIdState,
                        resetCodeState = resetCodeState,
                        resetPasswordState = resetPasswordState,
                        resetConfirmPasswordState = resetConfirmPasswordState,
                        helperTextState = helperTextState,
                        errorTextState = errorTextState,
                        otpCooldownSecState = otpCooldownSecState,
                        resetCooldownSecState = resetCooldownSecState,
                    ),
                    sanitized,
                ),
            )
        }
    }
}
