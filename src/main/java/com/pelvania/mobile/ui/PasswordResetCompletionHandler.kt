/*
 * Finishes the password reset flow when a reset result arrives, then returns the screen to OTP
 * login. It reads every flow field from the caller's shared Compose states into one snapshot with
 * currentFlowLocalState. It passes that snapshot to
 * NativeAuthFlowLocalStateReducer.completeResetFlow and writes the reducer's output back through
 * applyFlowLocalState. The states belong to the caller and are shared with the other reset
 * handlers, so this class only holds references to them.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativePasswordResetResult

/**
 * The fourteen flow states must be the same instances that the input handlers and the send action
 * write to. If they are not, the snapshot and the write-back would act on different state than the
 * screen shows.
 */
internal class PasswordResetCompletionHandler(
    private val onModeChange: (NativeAuthMode) -> Unit,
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
) : (NativePasswordResetResult) -> Unit {
    override fun invoke(result: NativePasswordResetResult) {
        // Reading, reducing and writing happen in one synchronous call, so the reducer sees the
        // states as they are at this moment. Its output is written back through the same fourteen
        // states it was read from.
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
            localState = NativeAuthFlowLocalStateReducer.completeResetFlow(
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
            ),
        )
        // The mode switch comes after the states are written, so the OTP screen starts from the
        // already reduced fields and not from leftover reset values.
        onModeChange(NativeAuthMode.OTP)
    }
}
