/*
 * Handles edits to the main phone field. It sanitizes the typed text and, when the resulting
 * number differs from the stored one, rebuilds the whole local auth flow state. It reads the
 * fourteen state holders through currentFlowLocalState, passes that value with the new number to
 * NativeAuthFlowLocalStateReducer.onPrimaryPhoneChanged, and writes the reducer's result back
 * through applyFlowLocalState. Both helper calls must be given the holders in the same roles, or a
 * field would be read from one holder and written to another.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class PhoneInputChanged(
    private val phoneInputState: MutableState<String>,
    private val otpChallengeIdState: MutableState<String>,
    private val otpCodeState: MutableState<String>,
    private val mfaChallengeIdState: MutableState<String>,
    private val mfaCodeState: MutableState<String>,
    private val resetPhoneInputState: MutableState<String>,
    private val resetChallengeIdState: MutableState<String>,
    private val resetCodeState: MutableState<String>,
    private val resetPasswordState: MutableState<String>,
    private val resetConfirmPasswordState: MutableState<String>,
    private val helperTextState: MutableState<String>,
    private val errorTextState: MutableState<String>,
    private val otpCooldownSecState: MutableIntState,
    private val resetCooldownSecState: MutableIntState,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The comparison below is made against the sanitized text, so an edit that sanitizes to
        // the number already stored triggers no reset at all.
        val nextValue = sanitizeMainlandPhone(it)
        // Only reset the dependent flow state when the sanitized number actually changes.
        if (nextValue != phoneInputState.value) {
            val nextFlowLocalState = NativeAuthFlowLocalStateReducer.onPrimaryPhoneChanged(
                state = currentFlowLocalState(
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
                nextPhone = nextValue,
            )
            // The phone holder is passed here as well, so the new number reaches phoneInputState
            // only through the reducer's output and never by a direct assignment in this method.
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
                localState = nextFlowLocalState,
            )
        }
    }
}
