/*
 * Forwards the initiating scope key and the NativeCoReadingSession to the start handler that the
 * State holds when the relay is called, so a replaced handler receives all later calls.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State
import com.pelvania.mobile.auth.NativeCoReadingSession

internal class StartTogetherCoReadingRelay(
    private val onStartTogetherCoReadingState: State<(String, NativeCoReadingSession) -> Unit>,
) : (String, NativeCoReadingSession) -> Unit {
    override fun invoke(
        initiatingScopeKey: String,
        session: NativeCoReadingSession,
    ) {
        onStartTogetherCoReadingState.value(initiatingScopeKey, session)
    }
}
