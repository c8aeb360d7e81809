/*
 * Controls a running voice session. Implementations must supply text sending, speakerphone
 * switching and stop, while PCM input and utterance finishing throw UnsupportedOperationException
 * unless overridden.
 */
package com.pelvania.mobile.chat

internal interface AiRealtimeVoiceSession {
    fun sendText(text: String)
    fun sendPcm16k(frame: ByteArray) {
        throw UnsupportedOperationException("realtime PCM input is not supported by this session")
    }

    fun finishUtterance() {
        throw UnsupportedOperationException("realtime utterance finalization is not supported by this session")
    }

    fun setSpeakerphoneEnabled(enabled: Boolean)
    fun stop()
}
