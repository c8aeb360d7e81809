/*
 * Resets voice interaction by passing false for both state flags to the callback.
 */
package com.pelvania.mobile.chat

private class VoiceInteractionResetAction(
    private val onVoiceInteractionStateChanged: (Boolean, Boolean) -> Unit
) : () -> Unit {
    override fun invoke() {
        onVoiceInteractionStateChanged(false, false)
    }
}
