package com.pelvania.mobile

import androidx.lifecycle.lifecycleScope

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

import kotlinx.coroutines.launch

internal class RenderShellLeave(
    private val activity: MainActivity,
    private val shellSession: NativeAuthSessionSnapshot
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            activity.nativeCallViewModel.leave(shellSession).join()
            activity.runOnUiThread {
                activity.nudgeChatRealtimeRefresh()
            }
        }
    }
}
