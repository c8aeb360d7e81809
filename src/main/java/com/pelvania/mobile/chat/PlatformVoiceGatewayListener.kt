/*
 * Callbacks a voice session uses to report readiness, transcripts, audio frames, completion and
 * errors.
 */
package com.pelvania.mobile.chat

interface PlatformVoiceGatewayListener {
    fun onReady()

    fun onTranscript(
        text: String,
        isFinal: Boolean,
    )

    fun onAudio(frame: ByteArray)

    fun onCompleted()

    fun onFailure(error: Throwable)
}
