/*
 * Applies a session snapshot by setting the display name from the snapshot, or from the name given
 * at construction when the snapshot's is null. It then reports the mode derived from the snapshot.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionSnapshotHandler(
    private val normalizedDisplayName: String,
    private val onModeChange: (NativeAuthMode) -> Unit,
    private val displayName: MutableState<String>,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        displayName.value = snapshot.displayName ?: normalizedDisplayName
        onModeChange(authModeForSession(snapshot))
    }
}
