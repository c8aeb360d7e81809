package com.pelvania.mobile

import androidx.compose.runtime.State

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallUiState

internal class RenderShellCallPermissions(
    private val shellSession: NativeAuthSessionSnapshot?,
    private val activity: MainActivity,
    private val callStateDelegate: State<NativeCallUiState>
) : () -> Unit {
    override fun invoke() {
        shellSession?.let { session ->
            // The accept callback is the second argument; the third keeps its default.
            activity.requestCallPermissions(
                callStateDelegate.value.callState?.mediaMode ?: "voice",
                {
                    activity.nativeCallViewModel.accept(session)
                }
            )
        }
    }
}
