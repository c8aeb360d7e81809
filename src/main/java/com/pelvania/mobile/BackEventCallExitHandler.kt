/*
 * Handles a finished back gesture during a call by clearing leftover end or error state, declining
 * a ringing call, or leaving the call, then nudging chat refresh. Call state is read only after
 * the gesture flow completes, so the choice uses the state at release.
 */
package com.pelvania.mobile

import androidx.activity.BackEventCompat
import androidx.compose.runtime.State
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.call.NativeCallUiState
import kotlinx.coroutines.flow.Flow

internal class BackEventCallExitHandler(
    private val activity: MainActivity,
    private val shellSession: NativeAuthSessionSnapshot?,
    private val callStateDelegate: State<NativeCallUiState>,
) {
    suspend operator fun invoke(flow: Flow<BackEventCompat>) {
        // The exit handling only runs once the back gesture completes; a cancelled gesture rethrows.
        flow.collect {}
        val callState = callStateDelegate.value.callState
        val callStatus = callState?.status
        // An error counts only outside the four live statuses; an error while "joined" falls
        // through to leave instead of being cleared.
        val hasCallActionError = callStateDelegate.value.actionErrorMessage != null &&
            callStatus != "incoming" &&
            callStatus != "outgoing" &&
            callStatus != "connecting" &&
            callStatus != "joined"
        when {
            callStateDelegate.value.terminalReason != null || hasCallActionError -> {
                activity.nativeCallViewModel.clearTerminalReason()
            }
            callStatus == "incoming" -> {
                // Without a session an incoming call is not declined, but chat refresh is still
                // nudged.
                if (shellSession != null) {
                    activity.nativeCallViewModel.decline(shellSession)
                }
            }
            else -> {
                activity.nativeCallViewModel.leave(shellSession)
            }
        }
        activity.nudgeChatRealtimeRefresh()
    }
}
