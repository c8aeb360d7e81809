/*
 * Runs a spoken conversation loop: speech recognition through the gateway, one text turn through
 * the turn function, then reply speech played on the audio sink, then recognition again. Each
 * stage opens one gateway session and keeps it in activeSession, and that session's listener
 * callbacks start the next stage. The lock guards phase and activeSession. The stopped flag is set
 * once by stop or fail; after that, snapshots are dropped and any session that opens late is
 * cancelled. Progress reaches onEvent as snapshots, conversation changes, and one final Stopped or
 * Failed event.
 */
package com.pelvania.mobile.chat

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class PlatformAiRealtimeVoiceSession(
    initialConversation: AiChatConversationState,
    private val gateway: PlatformVoiceGateway,
    private val audioSink: PlatformVoiceAudioSink,
    private val turn: suspend (String) -> PlatformVoiceTurn,
    private val onEvent: (AiRealtimeVoiceEvent) -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AiRealtimeVoiceSession {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and cancelling the
     * scope in stop or fail drops any stage that has not started yet.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Whichever of stop or fail runs first sets this, and compareAndSet turns the later call into
     * a no-op, so Stopped or Failed is reported only once.
     */
    private val stopped = AtomicBoolean(false)
    private val lock = Any()
    private var activeSession: PlatformVoiceGatewaySession? = null
    /**
     * Audio input is gated on this: sendPcm16k and finishUtterance accept calls only in LISTENING.
     */
    private var phase = Phase.STARTING_ASR
    private var finalTranscript = ""
    private var conversation = initialConversation
    private var speakerphoneOn = true

    init {
        // Recognition starts as soon as the session is built, on the dispatcher rather than on the
        // caller's thread.
        scope.launch { openAsr() }
    }

    override fun sendPcm16k(frame: ByteArray) {
        require(frame.isNotEmpty()) { "PCM frame is required." }
        synchronized(lock) {
            check(phase == Phase.LISTENING) { "ASR is not ready for audio input" }
            val session = checkNotNull(activeSession) { "ASR session is unavailable" }
            // copyOf gives the gateway its own array, so the caller may reuse its buffer after
            // this returns.
            session.sendPcm16k(frame.copyOf())
        }
    }

    override fun finishUtterance() {
        synchronized(lock) {
            check(phase == Phase.LISTENING) { "ASR is not listening" }
            // Leaving LISTENING before finish makes a second finishUtterance, or any further
            // frames, fail the phase check instead of reaching a session that is closing.
            phase = Phase.FINALIZING_ASR
            val session = checkNotNull(activeSession) { "ASR session is unavailable" }
            session.finish()
        }
        emitSnapshot("正在理解…", transcript = finalTranscript)
    }

    override fun sendText(text: String) {
        val value = text.trim()
        require(value.isNotEmpty()) { "Message text is required." }
        scope.launch {
            // Typed text takes over from any stage in progress: the current gateway session is
            // cancelled before the turn runs.
            cancelActive()
            runTurn(value)
        }
    }

    override fun setSpeakerphoneEnabled(enabled: Boolean) {
        // The status is picked from the current phase, so only SPEAKING shows the speaking label
        // and every other phase shows the listening label.
        speakerphoneOn = enabled
        audioSink.setSpeakerphoneEnabled(enabled)
        emitSnapshot(
            status = if (phase == Phase.SPEAKING) "小星正在说话…" else "小星正在听…",
            transcript = finalTranscript,
        )
    }

    override fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        audioSink.stop()
        scope.cancel()
        onEvent(AiRealtimeVoiceEvent.Stopped)
    }

    private fun openAsr() {
        if (stopped.get()) return
        synchronized(lock) {
            phase = Phase.STARTING_ASR
            finalTranscript = ""
        }
        emitSnapshot("正在连接小星…")
        runCatching {
            gateway.openAsr(object : PlatformVoiceGatewayListener by NoopGatewayListener {
                override fun onReady() {
                    synchronized(lock) { phase = Phase.LISTENING }
                    emitSnapshot("小星正在听…")
                }

                override fun onTranscript(text: String, isFinal: Boolean) {
                    val value = text.trim()
                    if (isFinal) finalTranscript = value
                    emitSnapshot(status = "小星正在听…", transcript = value)
                }

                override fun onCompleted() {
                    // Only final results are kept, while partial ones just update the preview; for
                    // example, partials "hel" then "hello" with no final result leave this empty
                    // and end the session as failed.
                    val transcript = finalTranscript.trim()
                    if (transcript.isEmpty()) {
                        fail(IllegalStateException("ASR completed without a final transcript"))
                    } else {
                        // runTurn suspends, so it is launched on the scope rather than run inside
                        // the callback.
                        scope.launch { runTurn(transcript) }
                    }
                }

                override fun onFailure(error: Throwable) = fail(error)
            })
        }.onSuccess { session ->
            val cancelNow = synchronized(lock) {
                // If stop ran while the gateway was opening, the new session is not stored and is
                // cancelled at once, so it does not outlive the stop.
                stopped.get().also { if (!it) activeSession = session }
            }
            if (cancelNow) session.cancel()
        }.onFailure(::fail)
    }

    private suspend fun runTurn(transcript: String) {
        if (stopped.get()) return
        synchronized(lock) {
            phase = Phase.RUNNING_AGENT
            // The recognition session has finished, so it is dropped here; a cancelActive during
            // the turn then has nothing to cancel.
            activeSession = null
        }
        emitSnapshot(status = "小星正在想…", transcript = transcript)
        runCatching {
            val result = turn(transcript)
            conversation = result.conversation
            onEvent(AiRealtimeVoiceEvent.ConversationChanged(result.conversation))
            val assistantText = result.assistantText?.trim().orEmpty()
            if (assistantText.isEmpty()) {
                // With no reply text there is nothing to speak, so the status comes from the
                // operation label or the fallback text, and the loop goes straight back to
                // listening.
                val status = result.conversation.operation?.let(::aiChatOperationStatusLabel)
                    ?: "小星已收到，等待安全的服务端回复。"
                emitSnapshot(status = status, transcript = transcript)
                openAsr()
            } else {
                openTts(assistantText, transcript = transcript)
            }
        }.onFailure(::fail)
    }

    private fun openTts(
        text: String,
        transcript: String,
    ) {
        synchronized(lock) { phase = Phase.STARTING_TTS }
        emitSnapshot(
            status = "准备播放回复…",
            transcript = transcript,
            assistantText = text,
        )
        runCatching {
            gateway.openTts(text, object : PlatformVoiceGatewayListener by NoopGatewayListener {
                override fun onReady() {
                    synchronized(lock) { phase = Phase.SPEAKING }
                    emitSnapshot(
                        status = "小星正在说话…",
                        transcript = transcript,
                        assistantText = text,
                        streamingAssistant = true,
                    )
                }

                override fun onAudio(frame: ByteArray) {
                    // Each 24 kHz frame is copied and handed to the sink in the order the gateway
                    // delivers it.
                    audioSink.playPcm24k(frame.copyOf())
                }

                override fun onCompleted() {
                    // When playback ends, the sink is stopped and recognition reopens, which
                    // closes the loop for the next utterance.
                    audioSink.stop()
                    scope.launch { openAsr() }
                }

                override fun onFailure(error: Throwable) = fail(error)
            })
        }.onSuccess { session ->
            val cancelNow = synchronized(lock) {
                stopped.get().also { if (!it) activeSession = session }
            }
            if (cancelNow) session.cancel()
        }.onFailure(::fail)
    }

    private fun cancelActive() {
        // Detach under the lock, cancel outside it.
        val session = synchronized(lock) {
            // also yields the old value, so the field is cleared and the session is taken in one
            // locked step.
            activeSession.also { activeSession = null }
        }
        session?.cancel()
    }

    private fun fail(error: Throwable) {
        // Errors that come after stop or an earlier failure, such as those from cancelled
        // sessions, are ignored.
        if (!stopped.compareAndSet(false, true)) return
        cancelActive()
        audioSink.stop()
        scope.cancel()
        onEvent(
            AiRealtimeVoiceEvent.Failed(
                error.message ?: "realtime voice failed",
            ),
        )
    }

    /**
     * active is false only while a gateway session is opening; for example, it is true during
     * RUNNING_AGENT. The transcript defaults to the last final result.
     */
    private fun emitSnapshot(
        status: String,
        transcript: String = finalTranscript,
        assistantText: String = "",
        streamingAssistant: Boolean = false,
    ) {
        // Once stopped is set, this method emits nothing more, so late callbacks do not repaint
        // the UI.
        if (stopped.get()) return
        val sessionReady = phase != Phase.STARTING_ASR && phase != Phase.STARTING_TTS
        val snapshot = AiRealtimeVoiceSnapshot(
            active = sessionReady,
            statusLabel = status,
            transcriptPreview = transcript,
            assistantPreview = assistantText,
            assistantSpeaking = streamingAssistant,
            speakerphoneOn = speakerphoneOn,
        )
        onEvent(AiRealtimeVoiceEvent.SnapshotChanged(snapshot))
    }

    // Callbacks a listener does not handle are ignored.
    private object NoopGatewayListener : PlatformVoiceGatewayListener {
        override fun onReady() = Unit

        override fun onAudio(frame: ByteArray) = Unit

        override fun onTranscript(text: String, isFinal: Boolean) = Unit

        override fun onCompleted() = Unit

        override fun onFailure(error: Throwable) = Unit
    }

    /**
     * A normal round moves through these in declaration order, then returns to STARTING_ASR.
     */
    private enum class Phase {
        STARTING_ASR,
        LISTENING,
        FINALIZING_ASR,
        RUNNING_AGENT,
        STARTING_TTS,
        SPEAKING,
    }
}
