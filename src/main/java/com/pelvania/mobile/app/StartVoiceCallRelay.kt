/*
 * Asks the State's current handler to start a voice call, passing a null first argument and the
 * two no-op voice callbacks.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.State

internal class StartVoiceCallRelay(
    private val onStartVoiceCallState: State<(String?, () -> Unit, () -> Unit) -> Unit>,
) : () -> Unit {
    override fun invoke() {
        onStartVoiceCallState.value(null, NullVoiceCallStart, NullVoiceCallEnd)
    }
}
