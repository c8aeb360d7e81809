/*
 * Closes realtime voice whatever flag it receives, then always reports true.
 */
package com.pelvania.mobile.chat

private class RealtimeVoiceCloseHandler(
    private val onCloseRealtimeVoice: () -> Unit,
) : (Boolean) -> Boolean {
    override fun invoke(flag: Boolean): Boolean {
        onCloseRealtimeVoice()
        return true
    }
}
