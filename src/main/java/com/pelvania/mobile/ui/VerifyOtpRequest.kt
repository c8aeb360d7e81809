/*
 * Performs one OTP verification with the current challenge id, the fixed normalized phone number
 * and the current code, and returns the session snapshot produced by onVerifyOtp.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class VerifyOtpRequest(
    private val onVerifyOtp: suspend (String, String, String) -> NativeAuthSessionSnapshot,
    private val normalizedPhoneNumber: String,
    private val otpChallengeIdState: MutableState<String>,
    private val otpCodeState: MutableState<String>,
) {
    suspend fun invoke(): NativeAuthSessionSnapshot {
        // A blank challenge id makes check throw IllegalStateException before onVerifyOtp is
        // called, while the code itself is passed on unchecked.
        check(otpChallengeIdState.value.isNotBlank()) { "请先获取验证码" }
        // The arguments go in the order challenge id, phone number, code, so the order of
        // onVerifyOtp's parameters must match it.
        return onVerifyOtp(otpChallengeIdState.value, normalizedPhoneNumber, otpCodeState.value)
    }
}
