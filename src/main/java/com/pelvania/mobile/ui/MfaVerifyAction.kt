/*
 * Submits the password-flow MFA code as a busy-guarded coroutine that clears helper text at start,
 * then applies the returned session to the form. When invoked, it reads the challenge id and code
 * from shared state and passes them to the verify callback. It then copies the session's phone
 * into the input and, unless the session still maps to OTP mode, fills the display name and
 * switches mode.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

internal class MfaVerifyAction(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val phoneInput: MutableState<String>,
    private val displayName: MutableState<String>,
    private val onVerifyPasswordMfa: suspend (
        challengeId: String,
        phoneNumber: String,
        code: String,
        authBootstrap: NativeAuthSessionSnapshot?,
    ) -> NativeAuthSessionSnapshot,
    private val normalizedPhoneNumber: String,
    private val currentSession: NativeAuthSessionSnapshot?,
    private val mfaChallengeId: MutableState<String>,
    private val mfaCode: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val helperText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        launchBusyAction(scope, busy, errorText, helperText, clearHelperTextOnStart = true, onSuccess = { snapshot ->
            phoneInput.value = extractMainlandPhone(snapshot.phoneNumber)
            val nextMode = authModeForSession(snapshot)
            if (nextMode != NativeAuthMode.OTP) {
                displayName.value = snapshot.displayName ?: buildDefaultDisplayName(snapshot.phoneNumber)
                onModeChange(nextMode)
            }
        }) {
            // The phone number and session are those captured at construction, while the challenge
            // id and code are read live.
            onVerifyPasswordMfa(mfaChallengeId.value, normalizedPhoneNumber, mfaCode.value, currentSession)
        }
    }
}
