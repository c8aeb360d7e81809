/*
 * Takes 24 kHz PCM frames for playback and controls speakerphone routing. NONE is a no-op sink
 * that PlatformVoiceRuntime uses by default.
 */
package com.pelvania.mobile.chat

internal interface PlatformVoiceAudioSink {
    fun playPcm24k(frame: ByteArray)

    fun setSpeakerphoneEnabled(enabled: Boolean)

    fun stop()

    companion object {
        val NONE = object : PlatformVoiceAudioSink {
            override fun playPcm24k(frame: ByteArray) = Unit

            override fun setSpeakerphoneEnabled(enabled: Boolean) = Unit

            override fun stop() = Unit
        }
    }
}
