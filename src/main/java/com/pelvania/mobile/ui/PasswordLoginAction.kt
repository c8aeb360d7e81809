/*
 * Runs a phone-and-password login as a busy-guarded coroutine, clearing helper text at start. The
 * entered password and current consent policies are read from state at each invoke, while the
 * normalized phone and session are those captured at construction. Handling of the login result is
 * handed to passwordModeSwitch, which receives the mode callback plus the phone, display-name and
 * MFA challenge states.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAccountConsentPolicy
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativePasswordLoginResult
import kotlinx.coroutines.CoroutineScope

internal class PasswordLoginAction(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val phoneInput: MutableState<String>,
    private val displayName: MutableState<String>,
    private val onPasswordLogin: suspend (
        phoneNumber: String,
        password: String,
        authBootstrap: NativeAuthSessionSnapshot?,
        nativeConsentPolicies: List<NativeAccountConsentPolicy>,
    ) -> NativePasswordLoginResult,
    private val normalizedPhoneNumber: String,
    private val currentSession: NativeAuthSessionSnapshot?,
    private val password: MutableState<String>,
    private val accountConsentPolicies: MutableState<List<NativeAccountConsentPolicy>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val helperText: MutableState<String>,
    private val mfaChallengeId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A fresh success handler is built on each invoke from the same state holders.
        launchBusyAction(scope, busy, errorText, helperText, clearHelperTextOnStart = true, onSuccess = passwordModeSwitch(onModeChange, phoneInput, displayName, mfaChallengeId)) {
            onPasswordLogin(normalizedPhoneNumber, password.value, currentSession, accountConsentPolicies.value)
        }
    }
}
