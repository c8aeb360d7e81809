package com.pelvania.mobile

import androidx.lifecycle.lifecycleScope

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import kotlinx.coroutines.launch

internal class RenderShellDecline(
    private val activity: MainActivity,
    private val shellSession: NativeAuthSessionSnapshot?
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            shellSession?.let { session ->
                activity.nativeCallViewModel.decline(session).join()
            }
            activity.runOnUiThread {
                activity.nudgeChatRealtimeRefresh()
            }
        }
    }
}
