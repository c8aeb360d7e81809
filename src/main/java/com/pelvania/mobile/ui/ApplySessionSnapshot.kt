/*
 * Applies a session snapshot to the auth screen state: the phone field is always refilled from the
 * snapshot, while the display name and a mode change happen only when the snapshot's mode is not
 * OTP.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class ApplySessionSnapshot(
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val phoneInputState: MutableState<String>,
    private val displayNameState: MutableState<String>,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        phoneInputState.value = extractMainlandPhone(snapshot.phoneNumber)
        val nextMode = authModeForSession(snapshot)
        // When the mode stays OTP, the display name is left untouched; otherwise a null snapshot
        // name falls back to a default built from the snapshot's phone number.
        if (nextMode != NativeAuthMode.OTP) {
            displayNameState.value = snapshot.displayName ?: buildDefaultDisplayName(snapshot.phoneNumber)
            onModeChange(nextMode)
        }
    }
}
