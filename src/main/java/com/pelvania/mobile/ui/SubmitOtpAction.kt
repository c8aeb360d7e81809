/*
 * Submits the entered OTP by handing launchBusyAction the coroutine scope, the busy, error and
 * helper states, a verification step and a success handler. The verification step is built from
 * VerifyOtpRequest, and the success handler from ApplySessionSnapshot. Both objects are built anew
 * on each call from the same state holders this class was given.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

internal class SubmitOtpAction(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val phoneInputState: MutableState<String>,
    private val displayNameState: MutableState<String>,
    private val onVerifyOtp: suspend (String, String, String) -> NativeAuthSessionSnapshot,
    private val normalizedPhoneNumber: String,
    private val otpChallengeIdState: MutableState<String>,
    private val otpCodeState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorTextState: MutableState<String>,
    private val helperTextState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Runs the OTP verification as a busy action and applies the resulting session on success.
        launchBusyAction(
            scope,
            busyState,
            errorTextState,
            helperTextState,
            true,
            ApplySessionSnapshot(
                onModeChange = onModeChange,
                phoneInputState = phoneInputState,
                displayNameState = displayNameState,
            ),
            VerifyOtpRequest(
                onVerifyOtp = onVerifyOtp,
                normalizedPhoneNumber = normalizedPhoneNumber,
                otpChallengeIdState = otpChallengeIdState,
                otpCodeState = otpCodeState,
            )::invoke,
        )
    }
}
