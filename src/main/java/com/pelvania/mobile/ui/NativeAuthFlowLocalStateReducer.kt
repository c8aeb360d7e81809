/*
 * Pure transitions that each return a copy of NativeAuthFlowLocalState. A changed phone clears
 * anything tied to the old number, and reset takes its phone from login and later hands it back.
 */
package com.pelvania.mobile.ui

internal object NativeAuthFlowLocalStateReducer {
    fun onPrimaryPhoneChanged(
        state: NativeAuthFlowLocalState,
        nextPhone: String,
    ): NativeAuthFlowLocalState {
        // Returning the same instance for unchanged text keeps a repeated input event from wiping
        // challenges, codes and cooldown.
        if (nextPhone == state.phoneInput) {
            return state
        }
        // Challenges sent to the old number no longer apply, so OTP and MFA data and the OTP
        // cooldown reset; reset fields stay.
        return state.copy(
            phoneInput = nextPhone,
            otpChallengeId = "",
            otpCode = "",
            mfaChallengeId = "",
            mfaCode = "",
            helperText = "",
            errorText = "",
            otpCooldownSec = 0,
        )
    }

    /**
     * Seeds the reset phone from the login phone and clears reset progress and messages, leaving
     * login fields and OTP cooldown untouched.
     */
    fun beginResetFlow(state: NativeAuthFlowLocalState): NativeAuthFlowLocalState =
        state.copy(
            phoneInput = state.phoneInput,
            otpChallengeId = state.otpChallengeId,
            otpCode = state.otpCode,
            mfaChallengeId = state.mfaChallengeId,
            mfaCode = state.mfaCode,
            resetPhoneInput = state.phoneInput,
            resetChallengeId = "",
            resetCode = "",
            resetPassword = "",
            resetConfirmPassword = "",
            helperText = "",
            errorText = "",
            otpCooldownSec = state.otpCooldownSec,
            resetCooldownSec = 0,
        )

    fun onResetPhoneChanged(
        state: NativeAuthFlowLocalState,
        nextPhone: String,
    ): NativeAuthFlowLocalState {
        if (nextPhone == state.resetPhoneInput) {
            return state
        }
        // Only the reset challenge, code and cooldown follow the number; typed passwords are kept.
        return state.copy(
            phoneInput = state.phoneInput,
            otpChallengeId = state.otpChallengeId,
            otpCode = state.otpCode,
            mfaChallengeId = state.mfaChallengeId,
            mfaCode = state.mfaCode,
            resetPhoneInput = nextPhone,
            resetChallengeId = "",
            resetCode = "",
            resetPassword = state.resetPassword,
            resetConfirmPassword = state.resetConfirmPassword,
            helperText = "",
            errorText = "",
            otpCooldownSec = state.otpCooldownSec,
            resetCooldownSec = 0,
        )
    }

    /**
     * The reset phone becomes the login phone, every challenge, code, password and cooldown
     * clears, and the helper text asks the user to log in again by verification code.
     */
    fun completeResetFlow(state: NativeAuthFlowLocalState): NativeAuthFlowLocalState =
        state.copy(
            phoneInput = state.resetPhoneInput,
            otpChallengeId = "",
            otpCode = "",
            mfaChallengeId = "",
            mfaCode = "",
            resetPhoneInput = "",
            resetChallengeId = "",
            resetCode = "",
            resetPassword = "",
            resetConfirmPassword = "",
            helperText = "密码已重置，请使用验证码重新登录。",
            errorText = "",
            otpCooldownSec = 0,
            resetCooldownSec = 0,
        )

    /**
     * Only MFA data and messages clear.
     */
    fun returnToPassword(state: NativeAuthFlowLocalState): NativeAuthFlowLocalState =
        state.copy(
            mfaChallengeId = "",
            mfaCode = "",
            helperText = "",
            errorText = "",
        )
}
