/*
 * Connects the app's voice gateway to the platform SDK realtime client. Both openAsr and openTts
 * go through open, which requests a grant, opens a session over the shared socket client, starts
 * it and wraps it. Server events, audio frames and failures are passed on to the caller's
 * listener. The wrapper allows PCM input and finish only for ASR sessions.
 */
package com.pelvania.mobile.chat

import com.platform.sdk.ai.AiRealtimeClient
import com.platform.sdk.ai.AiRealtimeSession
import com.platform.sdk.ai.AiRealtimeSessionListener
import com.platform.sdk.ai.RealtimeGrantRequest
import com.platform.sdk.ai.RealtimeServerEvent
import com.platform.sdk.ai.RealtimeSessionOptions
import com.platform.sdk.core.PlatformWebSocketClient
import java.util.UUID

class PlatformSdkVoiceGateway(
    private val client: AiRealtimeClient,
    private val sockets: PlatformWebSocketClient,
    private val deviceId: String,
    private val requestIdFactory: () -> String = { "pelvania-voice-${UUID.randomUUID()}" },
) : PlatformVoiceGateway {
    // ASR sessions take 16 kHz pcm_s16le audio and no starting text, and the caller streams frames
    // through sendPcm16k.
    override fun openAsr(listener: PlatformVoiceGatewayListener): PlatformVoiceGatewaySession {
        return open(
            capability = "asr_stream",
            options = RealtimeSessionOptions.builder()
                .audioFormat("pcm_s16le")
                .sampleRateHz(16_000)
                .build(),
            inputText = null,
            listener = listener,
        )
    }

    // The text is trimmed first, so a blank string fails require with IllegalArgumentException
    // before any grant is requested. TTS output is 24 kHz pcm_s16le.
    override fun openTts(text: String, listener: PlatformVoiceGatewayListener): PlatformVoiceGatewaySession {
        val content = text.trim()
        require(content.isNotEmpty()) { "TTS text is required." }
        return open(
            capability = "tts_synthesize",
            options = RealtimeSessionOptions.builder()
                .voicePolicyCode("default")
                .audioFormat("pcm_s16le")
                .sampleRateHz(24_000)
                .build(),
            inputText = content,
            listener = listener,
        )
    }

    private fun open(
        capability: String,
        options: RealtimeSessionOptions,
        inputText: String?,
        listener: PlatformVoiceGatewayListener,
    ): PlatformVoiceGatewaySession {
        // One trimmed id is used as both the request id and the idempotency key, so a factory that
        // repeats ids sends the same key on separate opens.
        val requestId = requestIdFactory().trim()
        val grant = client.requestGrant(
            RealtimeGrantRequest.builder()
                .sceneCode("pelvania_voice_dialogue")
                .deviceId(deviceId)
                .requestId(requestId)
                .idempotencyKey(requestId)
                .capabilityCode(capability)
                .options(options)
                .build(),
        )
        val session = client.openSession(grant, sockets, object : AiRealtimeSessionListener {
            override fun onOpen() = Unit

            override fun onEvent(event: RealtimeServerEvent) {
                // Usage events are dropped, while any event type not matched here reaches the
                // listener as a failure instead of being ignored.
                when (event) {
                    is RealtimeServerEvent.SessionStarted -> listener.onReady()
                    is RealtimeServerEvent.Transcript -> {
                        listener.onTranscript(
                            text = event.text(),
                            isFinal = event.finalValue(),
                        )
                    }
                    is RealtimeServerEvent.Completed -> listener.onCompleted()
                    is RealtimeServerEvent.ErrorEvent -> listener.onFailure(
                        IllegalStateException("${event.code()}: ${event.message()}"),
                    )
                    is RealtimeServerEvent.Usage -> Unit
                    else -> listener.onFailure(IllegalStateException("unsupported platform realtime event"))
                }
            }

            override fun onAudio(bytes: ByteArray) {
                listener.onAudio(bytes)
            }

            override fun onFailure(error: Throwable) {
                listener.onFailure(error)
            }

            override fun onClosed(code: Int, reason: String) = Unit
        })
        // Input text is sent only after start, and only for TTS, because openAsr passes null.
        session.start()
        inputText?.let { session.sendInputText(0, it, true) }
        return SdkGatewaySession(session, capability)
    }

    private class SdkGatewaySession(
        private val delegate: AiRealtimeSession,
        private val capability: String,
    ) : PlatformVoiceGatewaySession {
        override fun sendPcm16k(frame: ByteArray) {
            // Calling this on a TTS session throws IllegalStateException before any audio reaches
            // the SDK.
            check(capability == "asr_stream") { "PCM input is only valid for ASR" }
            delegate.sendAudio(frame)
        }

        override fun finish() {
            // For TTS, finish does nothing, and only cancel reaches the SDK session.
            if (capability == "asr_stream") {
                delegate.stop("client_completed")
            }
        }

        override fun cancel() {
            delegate.cancel()
        }
    }
}
