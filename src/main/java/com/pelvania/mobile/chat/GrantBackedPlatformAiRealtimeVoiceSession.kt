/*
 * Runs a voice conversation over a platform realtime AI transport in one of two modes: continuous
 * speech recognition, or text-to-speech playback. In ASR mode a background thread requests a
 * grant, opens and starts a session, then feeds microphone PCM frames to it, turning transcript
 * events into snapshots and final-transcript events. Text given to sendText is queued, and a
 * single worker thread drains the queue, opening a fresh grant and synthesis session for each
 * utterance while the microphone is paused. All mutable fields are guarded by lock, and every UI
 * update leaves through onEvent as a snapshot built from them.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.releaseUiFailureMessage
import com.platform.sdk.ai.AiRealtimeSessionListener
import com.platform.sdk.ai.RealtimeGrantRequest
import com.platform.sdk.ai.RealtimeServerEvent
import com.platform.sdk.ai.RealtimeSessionOptions
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Grant-backed realtime voice driver.
 *
 * ASR keeps one realtime ASR stream open, streams PCM frames continuously, and
 * lets the service decide when speech is complete. TTS opens a short-lived
 * synthesis session, consumes PCM chunks, closes after completion, and resumes
 * microphone streaming for the next utterance.
 */
internal class GrantBackedPlatformAiRealtimeVoiceSession(
    private val conversation: AiChatConversationState,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val clientFactory: (NativeAuthSessionSnapshot) -> NativeSessionAiRealtimeTransport,
    private val audioPlayer: PlatformPcmAudioPlayer,
    private val sessionMode: PlatformAiRealtimeVoiceSessionMode,
    private val requestIdFactory: () -> String,
    private val onEvent: (AiRealtimeVoiceEvent) -> Unit,
) : AiRealtimeVoiceSession {
    /**
     * Guards every mutable field below; publishSnapshotLocked must run while it is held so each
     * snapshot reads a consistent set of fields.
     */
    private val lock = Any()
    /**
     * Utterances waiting for synthesis, in arrival order; the queue is unbounded, so offer never
     * blocks the caller of sendText.
     */
    private val pendingSpeech = LinkedBlockingQueue<String>()
    /**
     * Changed with compareAndSet so at most one speech worker thread drains pendingSpeech at a
     * time.
     */
    private val speechWorkerRunning = AtomicBoolean(false)
    private var asrSession: NativeSessionAiRealtimeSession? = null
    private var ttsSession: NativeSessionAiRealtimeSession? = null
    private var micStreamer: AudioRecordPcmStreamer? = null
    /**
     * Starts at 30 and is replaced once the ASR grant arrives by the grant's idle timeout, capped
     * at the same 30; stop copies it under the lock for its waiting thread.
     */
    private var asrStopCompletionTimeoutSeconds: Long = 30L
    private var latestTranscript: String = ""
    private var latestAssistantPreview: String = ""
    private var assistantSpeaking: Boolean = false
    private var speakerphoneOn: Boolean = true
    private var active: Boolean = false
    /**
     * Set once and never cleared; stop, fail and markStopped each test and set it under the lock,
     * so only the first of them does its teardown.
     */
    private var stopped: Boolean = false

    init {
        // ASR mode connects on a daemon thread so the constructor returns before the grant request
        // and session open finish.
        when (sessionMode) {
            PlatformAiRealtimeVoiceSessionMode.REALTIME_ASR -> {
                publishSnapshot(active = false, status = "正在申请平台实时语音授权…")
                thread(
                    isDaemon = true,
                    name = "pelvania-ai-realtime-asr",
                ) {
                    connectAsr()
                }
            }

            // TTS mode opens nothing up front; each sendText later opens its own synthesis
            // session.
            PlatformAiRealtimeVoiceSessionMode.TEXT_TO_SPEECH -> {
                publishSnapshot(active = false, status = "平台语音播报待命")
            }
        }
    }

    /**
     * Text is trimmed, so "  hi " is spoken as "hi", and blank text is dropped. Nothing is queued
     * once stopped. The preview and speaking flag are set under the lock so the snapshot published
     * right away shows the text; the offer and worker start happen after the lock is released.
     */
    override fun sendText(text: String) {
        val normalized = text.trim()
        if (normalized.isEmpty()) {
            return
        }
        synchronized(lock) {
            if (stopped) {
                return
            }
            // Only TTS mode marks itself active per utterance; in ASR mode active follows the
            // connection.
            if (sessionMode == PlatformAiRealtimeVoiceSessionMode.TEXT_TO_SPEECH) {
                active = true
            }
            latestAssistantPreview = normalized
            assistantSpeaking = true
            publishSnapshotLocked(
                active = active,
                status = "正在请求聆伴语音播报…",
            )
        }
        pendingSpeech.offer(normalized)
        startSpeechWorkerIfNeeded()
    }

    /**
     * The flag is saved under the lock for later snapshots, while the player call and the publish
     * run outside it; active is reported false once stopped.
     */
    override fun setSpeakerphoneEnabled(enabled: Boolean) {
        synchronized(lock) {
            speakerphoneOn = enabled
        }
        audioPlayer.setSpeakerphoneEnabled(enabled)
        publishSnapshot(
            active = !isStopped() && active,
            status = if (enabled) "已切到扬声器播放" else "已切到听筒播放",
        )
    }

    /**
     * Captures resources under the lock, then releases them outside it: microphone, any in-flight
     * synthesis, the ASR stream, then the player, and finally reports Stopped. Second and later
     * calls return at once. ttsSession stays set here and is cleared by speakOnce's finally.
     */
    override fun stop() {
        val sessionToClose: NativeSessionAiRealtimeSession?
        val speechToCancel: NativeSessionAiRealtimeSession?
        val streamerToStop: AudioRecordPcmStreamer?
        val completionTimeoutSeconds: Long
        synchronized(lock) {
            if (stopped) {
                return
            }
            stopped = true
            sessionToClose = asrSession
            speechToCancel = ttsSession
            streamerToStop = micStreamer
            completionTimeoutSeconds = asrStopCompletionTimeoutSeconds
            micStreamer = null
        }
        runCatching { streamerToStop?.stop() }
        runCatching { speechToCancel?.cancel() }
        // Wait for the ASR stream to complete off the caller's thread. If completion
        // is not confirmed within the timeout, cancel the underlying stream.
        sessionToClose?.let { session ->
            runCatching {
                // A successful graceful stop hands the wait to a daemon thread so stop returns
                // without blocking; if the stop call itself throws, the stream is cancelled at
                // once.
                session.stop("client_completed")
            }.onSuccess {
                thread(
                    isDaemon = true,
                    name = "pelvania-ai-realtime-asr-stop",
                ) {
                    // If waiting times out (after 30 seconds with the default), completion fails,
                    // or close throws, the session is cancelled instead.
                    val completed = runCatching {
                        session.completion()
                            .get(completionTimeoutSeconds, TimeUnit.SECONDS)
                        session.close()
                    }
                    if (completed.exceptionOrNull() != null) {
                        session.cancel()
                    }
                }
            }.onFailure {
                session.cancel()
            }
        }
        audioPlayer.stop()
        onEvent(AiRealtimeVoiceEvent.Stopped)
    }

    /**
     * Runs on the ASR thread. Any throw during setup, such as no signed-in session, a refused
     * grant or a failed open, goes to fail. onClosed counts as a failure only when the close did
     * not follow stop or fail.
     */
    private fun connectAsr() {
        runCatching {
            val authSession = currentSessionReader()
                ?: throw IllegalStateException("请先登录后再使用实时语音。")
            val realtime = clientFactory(authSession)
            // ASR streams 16-bit little-endian PCM at 16 kHz; startMicrophone gives the recorder
            // the same rate so the frames match.
            val options = RealtimeSessionOptions.builder()
                .audioFormat("pcm_s16le")
                .sampleRateHz(AI_ASR_SAMPLE_RATE_HZ)
                .build()
            val grant = requestGrant(
                realtime = realtime,
                authSession = authSession,
                capabilityCode = "asr_stream",
                options = options,
            )
            val session = realtime.openSession(
                grant = grant,
                listener = object : AiRealtimeSessionListener {
                    override fun onOpen() {
                        publishSnapshot(active = true, status = "实时语音已连接")
                    }

                    override fun onEvent(event: RealtimeServerEvent) {
                        handleAsrServerEvent(event)
                    }

                    override fun onAudio(audio: ByteArray) = Unit

                    override fun onFailure(error: Throwable) {
                        fail(error)
                    }

                    override fun onClosed(code: Int, reason: String) {
                        if (!isStopped()) {
                            fail(IllegalStateException("实时语音连接已断开。"))
                        }
                    }
                },
            )
            // Grant and open ran without the lock, so stop may have run meanwhile; in that case
            // the new session is cancelled and never stored.
            synchronized(lock) {
                if (stopped) {
                    session.cancel()
                    return
                }
                asrSession = session
                // Example: a grant idle timeout of 120 seconds gives a 30 second wait in stop; one
                // of 10 gives 10.
                asrStopCompletionTimeoutSeconds = grant.idleTimeoutSeconds
                    .coerceAtMost(AI_ASR_STOP_COMPLETION_WAIT_CAP_SECONDS)
                active = true
                // Kotlin's synchronized is reentrant, so a fail reached on this thread from start
                // or the microphone start sets stopped, and the rechecks catch it; other threads
                // cannot change stopped while the lock is held.
                session.start()
                if (!stopped) {
                    startMicrophone(session)
                }
                if (!stopped) {
                    publishSnapshotLocked(active = true, status = "你可以直接说话")
                }
            }
        }.onFailure { error ->
            fail(error)
        }
    }

    /**
     * Frames go straight from the recorder callback to the session and are dropped once stopped;
     * recorder errors go to fail.
     */
    private fun startMicrophone(session: NativeSessionAiRealtimeSession) {
        val streamer = AudioRecordPcmStreamer(
            context = audioPlayer.applicationContext,
            sampleRateHz = AI_ASR_SAMPLE_RATE_HZ,
            onFrame = { frame ->
                if (!isStopped()) {
                    session.sendAudio(frame)
                }
            },
            onFailure = ::fail,
        )
        micStreamer = streamer
        streamer.start()
    }

    private fun handleAsrServerEvent(event: RealtimeServerEvent) {
        when (event) {
            is RealtimeServerEvent.SessionStarted -> {
                synchronized(lock) {
                    active = true
                    publishSnapshotLocked(active = true, status = "实时语音会话已启动")
                }
            }

            is RealtimeServerEvent.Transcript -> {
                // Blank transcripts are ignored so the preview keeps the last non-blank text.
                val transcript = event.text().trim()
                if (transcript.isBlank()) {
                    return
                }
                synchronized(lock) {
                    latestTranscript = transcript
                    publishSnapshotLocked(
                        active = true,
                        status = if (event.finalValue()) {
                            "正在把这句话交给聆伴…"
                        } else {
                            "正在听你说…"
                        },
                    )
                }
                // Only final transcripts leave as FinalTranscript, sent after the lock is
                // released; partial ones only update the snapshot.
                if (event.finalValue()) {
                    onEvent(AiRealtimeVoiceEvent.FinalTranscript(transcript))
                }
            }

            is RealtimeServerEvent.Completed -> {
                // The server ended the stream: the microphone and stream are torn down, and
                // Stopped is reported only if neither stop nor fail had already set stopped.
                val shouldNotifyStopped = markStopped()
                runCatching { micStreamer?.stop() }
                micStreamer = null
                runCatching { asrSession?.close() }
                if (shouldNotifyStopped) {
                    onEvent(AiRealtimeVoiceEvent.Stopped)
                }
            }

            is RealtimeServerEvent.ErrorEvent -> {
                // Server error events become failures carrying the server message.
                fail(IllegalStateException(event.message()))
            }

            is RealtimeServerEvent.Usage -> Unit
        }
    }

    /**
     * Only the caller winning compareAndSet starts a worker, which speaks queued texts one after
     * another until the queue empties or the session stops. On exit it clears the flag and
     * rechecks the queue, because text offered after the last poll but before the flag was cleared
     * would otherwise wait with no worker. When nothing remains, previews are cleared and a final
     * snapshot is published, marked completed and inactive in TTS mode.
     */
    private fun startSpeechWorkerIfNeeded() {
        if (!speechWorkerRunning.compareAndSet(false, true)) {
            return
        }
        thread(
            isDaemon = true,
            name = "pelvania-ai-realtime-tts",
        ) {
            try {
                while (!isStopped()) {
                    val text = pendingSpeech.poll() ?: break
                    speakOnce(text)
                }
            } finally {
                speechWorkerRunning.set(false)
                if (pendingSpeech.isNotEmpty() && !isStopped()) {
                    startSpeechWorkerIfNeeded()
                } else if (!isStopped()) {
                    synchronized(lock) {
                        assistantSpeaking = false
                        latestAssistantPreview = ""
                        if (sessionMode == PlatformAiRealtimeVoiceSessionMode.TEXT_TO_SPEECH) {
                            active = false
                        }
                        publishSnapshotLocked(
                            active = active,
                            status = if (sessionMode == PlatformAiRealtimeVoiceSessionMode.REALTIME_ASR) {
                                "你可以继续说话"
                            } else {
                                "语音播报已完成"
                            },
                            completed = sessionMode == PlatformAiRealtimeVoiceSessionMode.TEXT_TO_SPEECH,
                        )
                    }
                }
            }
        }
    }

    /**
     * Speaks one utterance end to end with a fresh grant and session; the microphone stays paused
     * throughout, and the finally resumes it even on failure. Any throw goes to fail, which ends
     * the whole voice session.
     */
    private fun speakOnce(text: String) {
        micStreamer?.setPaused(true)
        try {
            val authSession = currentSessionReader()
                ?: throw IllegalStateException("请先登录后再使用平台语音播报。")
            val realtime = clientFactory(authSession)
            // Synthesis asks for 16-bit PCM at 24 kHz with the default voice policy.
            val options = RealtimeSessionOptions.builder()
                .voicePolicyCode("default")
                .audioFormat("pcm_s16le")
                .sampleRateHz(AI_TTS_SAMPLE_RATE_HZ)
                .build()
            val session = realtime.openSession(
                grant = requestGrant(
                    realtime = realtime,
                    authSession = authSession,
                    capabilityCode = "tts_synthesize",
                    options = options,
                ),
                listener = object : AiRealtimeSessionListener {
                    override fun onOpen() {
                        synchronized(lock) {
                            active = true
                            publishSnapshotLocked(active = true, status = "平台语音播报已连接")
                        }
                    }

                    override fun onEvent(event: RealtimeServerEvent) {
                        if (event is RealtimeServerEvent.ErrorEvent) {
                            fail(IllegalStateException(event.message()))
                        }
                    }

                    // Each non-empty chunk goes to the player as it arrives and refreshes the
                    // snapshot; chunks arriving after stop are discarded.
                    override fun onAudio(audio: ByteArray) {
                        if (audio.isNotEmpty() && !isStopped()) {
                            audioPlayer.play(audio)
                            synchronized(lock) {
                                assistantSpeaking = true
                                publishSnapshotLocked(active = active, status = "聆伴正在说话…")
                            }
                        }
                    }

                    override fun onFailure(error: Throwable) {
                        fail(error)
                    }

                    // A close is expected after every utterance, so unlike the ASR listener it is
                    // not treated as a failure.
                    override fun onClosed(code: Int, reason: String) = Unit
                },
            )
            synchronized(lock) {
                // A stop that came while the session opened cancels it here; a later one cancels it
                // in stop().
                if (stopped) {
                    session.cancel()
                    return
                }
                ttsSession = session
            }
            runCatching {
                session.start()
                // Example: a 5,000-character reply is sent as its first 4,096 characters.
                session.sendFinalText(text.take(MAX_TTS_TEXT_CHARACTERS))
            }.onFailure {
                runCatching { session.cancel() }
                throw it
            }
            val completion = runCatching {
                session.completion().get(AI_TTS_COMPLETION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            }
            // A successful wait closes the session; a failed or timed-out wait cancels it and
            // rethrows so the catch reports it.
            if (completion.isSuccess) {
                runCatching { session.close() }
            }
            completion.exceptionOrNull()?.let {
                runCatching { session.cancel() }
                throw it
            }
        } catch (error: Throwable) {
            fail(error)
        } finally {
            // Clearing ttsSession before resuming the microphone keeps a later stop from
            // cancelling a finished session.
            synchronized(lock) { ttsSession = null }
            micStreamer?.setPaused(false)
        }
    }

    /**
     * The same id serves as request id and idempotency key. The trimmed endpoint id is the device
     * id, and a blank one throws from check before any request is made.
     */
    private fun requestGrant(
        realtime: NativeSessionAiRealtimeTransport,
        authSession: NativeAuthSessionSnapshot,
        capabilityCode: String,
        options: RealtimeSessionOptions,
    ): NativeAiRealtimeGrant {
        val requestId = nextRequestId()
        val endpointId = authSession.endpointId.trim()
        check(endpointId.isNotEmpty()) { "native Account session endpoint binding is required" }
        val request = RealtimeGrantRequest.builder()
            .sceneCode(AI_REALTIME_SCENE_CODE)
            .deviceId(endpointId)
            .requestId(requestId)
            .idempotencyKey(requestId)
            .capabilityCode(capabilityCode)
            .options(options)
            .build()
        return realtime.requestGrant(request)
    }

    /**
     * A blank injected id, after trimming, falls back to a random UUID with a fixed prefix.
     */
    private fun nextRequestId(): String {
        val injected = requestIdFactory().trim()
        return injected.ifEmpty { "ai-realtime-${UUID.randomUUID()}" }
    }

    /**
     * Only the first of stop, fail or a server Completed gets past the stopped check; later calls
     * return without reporting. It detaches the ASR stream and microphone under the lock, cancels
     * rather than waits, stops playback, and reports Failed with a message from
     * releaseUiFailureMessage and a fallback chosen by mode.
     */
    private fun fail(error: Throwable) {
        val sessionToCancel: NativeSessionAiRealtimeSession?
        val streamerToStop: AudioRecordPcmStreamer?
        synchronized(lock) {
            if (stopped) {
                return
            }
            stopped = true
            sessionToCancel = asrSession
            asrSession = null
            streamerToStop = micStreamer
            micStreamer = null
        }
        active = false
        runCatching { streamerToStop?.stop() }
        runCatching { sessionToCancel?.cancel() }
        audioPlayer.stop()
        onEvent(
            AiRealtimeVoiceEvent.Failed(
                releaseUiFailureMessage(
                    error,
                    if (sessionMode == PlatformAiRealtimeVoiceSessionMode.REALTIME_ASR) {
                        "暂时还没能连上实时语音。"
                    } else {
                        "暂时还没能朗读聆伴的回复。"
                    },
                ),
            ),
        )
    }

    /**
     * For callers not already holding the lock.
     */
    private fun publishSnapshot(active: Boolean, status: String) {
        synchronized(lock) {
            publishSnapshotLocked(active = active, status = status)
        }
    }

    /**
     * Must be called with lock held, and onEvent runs inside it, so a slow handler delays every
     * thread waiting on the lock. Only active, status and completed come from arguments; the rest
     * is read from the fields.
     */
    private fun publishSnapshotLocked(
        active: Boolean,
        status: String,
        completed: Boolean = false,
    ) {
        onEvent(
            AiRealtimeVoiceEvent.SnapshotChanged(
                AiRealtimeVoiceSnapshot(
                    active = active,
                    statusLabel = status,
                    transcriptPreview = latestTranscript,
                    assistantPreview = latestAssistantPreview,
                    assistantSpeaking = assistantSpeaking,
                    speakerphoneOn = speakerphoneOn,
                    completed = completed,
                ),
            ),
        )
    }

    private fun isStopped(): Boolean {
        return synchronized(lock) { stopped }
    }

    /**
     * Returns true only for the caller that flipped stopped, which also clears active.
     */
    private fun markStopped(): Boolean {
        return synchronized(lock) {
            if (stopped) {
                false
            } else {
                stopped = true
                active = false
                true
            }
        }
    }

    /**
     * TTS text is limited in characters as String.take counts them, which are UTF-16 units.
     */
    companion object {
        private const val AI_ASR_SAMPLE_RATE_HZ: Int = 16_000
        private const val AI_TTS_SAMPLE_RATE_HZ: Int = 24_000
        private const val AI_TTS_COMPLETION_TIMEOUT_SECONDS: Long = 90L
        private const val AI_ASR_STOP_COMPLETION_WAIT_CAP_SECONDS: Long = 30L
        private const val MAX_TTS_TEXT_CHARACTERS = 4_096
    }
}

/**
 * Scene code sent with every grant request.
 */
private const val AI_REALTIME_SCENE_CODE = "pelvania_private_chat_realtime_voice"
