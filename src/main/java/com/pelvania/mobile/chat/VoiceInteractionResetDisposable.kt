/*
 * On dispose, reports both voice interaction flags as false, and closes realtime voice only if the
 * route surface was active when this was created.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

private class VoiceInteractionResetDisposable(
    private val onVoiceInteractionStateChanged: (Boolean, Boolean) -> Unit,
    private val routeSurfaceActive: Boolean,
    private val onCloseRealtimeVoice: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onVoiceInteractionStateChanged(false, false)
        if (routeSurfaceActive) {
            onCloseRealtimeVoice()
        }
    }
}
