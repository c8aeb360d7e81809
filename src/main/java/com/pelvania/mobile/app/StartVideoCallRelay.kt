/*
 * Asks the State's current handler to start a video call, passing a null first argument and the
 * two no-op video callbacks.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class StartVideoCallRelay(
    private val onStartVideoCallState: State<(String?, () -> Unit, () -> Unit) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onStartVideoCallState.value(null, NullVideoCallStart, NullVideoCallEnd)
    }
}
