/*
 * Launches a lifecycle-scoped coroutine that, when a session exists, waits for the prepared
 * co-reading recording to be sent, then nudges chat refresh.
 */
package com.pelvania.mobile

import androidx.lifecycle.lifecycleScope
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.launch

internal class ShellSessionLaunchAction(
    private val activity: MainActivity,
    private val shellSession: NativeAuthSessionSnapshot?,
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch {
            if (shellSession != null) {
                // join suspends until the send job ends, so the nudge comes after it completes or
                // fails.
                activity.nativeCallViewModel.sendPreparedCoReadingRecording().join()
            }
            activity.runOnUiThread { activity.nudgeChatRealtimeRefresh() }
        }
    }
}
