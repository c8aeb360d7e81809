/*
 * Submits a password reset: invoke() runs onResetPassword through launchBusyAction and hands the
 * returned NativePasswordResetResult to a PasswordResetCompletionHandler built from the login and
 * reset form states. The constructor takes every mutable state the completion may touch, plus a
 * precomputed normalizedResetPhoneNumber and the session snapshot, both fixed when the action is
 * created.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativePasswordResetResult
import kotlinx.coroutines.CoroutineScope

/** 领域行为：重置密码 */
internal class ResetPasswordSubmitAction(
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
    private val onResetPassword: suspend (
        challengeId: String,
        phoneNumber: String,
        code: String,
        newPassword: String,
        currentSession: NativeAuthSessionSnapshot?,
    ) -> NativePasswordResetResult,
    private val normalizedResetPhoneNumber: String,
    private val currentSession: NativeAuthSessionSnapshot?,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Values are read at two different times. resetChallengeId, resetCode and resetPassword are
     * read from their states only inside the action lambda, so they reflect the form when the
     * coroutine runs. normalizedResetPhoneNumber and currentSession were fixed at construction, so
     * the submitted number is the one computed when this action was built. A new
     * PasswordResetCompletionHandler is created each time onSuccess is called and is invoked at
     * once with the result, so no handler state carries over between submissions.
     */
    override fun invoke() {
        // Besides the reset fields, PasswordResetCompletionHandler is also given the phone, OTP, MFA and
        // cooldown states.
        launchBusyAction(
            scope = scope,
            busy = busy,
            errorText = errorText,
            helperText = helperText,
            clearHelperTextOnStart = true,
            onSuccess = { result ->
                PasswordResetCompletionHandler(
                    onModeChange = onModeChange,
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
                ).invoke(result)
            },
            action = {
                onResetPassword(
                    resetChallengeId.value,
                    normalizedResetPhoneNumber,
                    resetCode.value,
                    resetPassword.value,
                    currentSession,
                )
            },
        )
    }
}
