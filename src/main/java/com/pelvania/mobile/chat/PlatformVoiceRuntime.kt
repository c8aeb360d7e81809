/*
 * Pairs a voice gateway with an audio sink, which defaults to the no-op NONE sink.
 */
package com.pelvania.mobile.chat

internal data class PlatformVoiceRuntime(
    val gateway: PlatformVoiceGateway,
    val audioSink: PlatformVoiceAudioSink = PlatformVoiceAudioSink.NONE,
)
