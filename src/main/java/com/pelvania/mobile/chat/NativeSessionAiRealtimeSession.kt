/*
 * Runs one realtime AI websocket. The socket listener checks each incoming frame, forwards it to
 * the delegate listener and settles the completion future, while start, sendAudio, stop and
 * sendFinalText send outgoing frames under one lock. The expected order is attach, start, then
 * input, then waiting for a terminal event, then close. Input is binary audio for any capability
 * but tts_synthesize, a stop frame only for asr_stream, and one final text frame only for TTS.
 * cancel ends the session at any point before close.
 */
package com.pelvania.mobile.chat

import com.platform.sdk.ai.AiRealtimeSessionListener
import com.platform.sdk.ai.RealtimeServerEvent
import com.platform.sdk.core.PlatformWebSocketListener
import com.platform.sdk.core.PlatformWebSocketSession
import java.util.concurrent.CompletableFuture
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class NativeSessionAiRealtimeSession(
    private val grant: NativeAiRealtimeGrant,
    private val delegateListener: AiRealtimeSessionListener,
) {
    /**
     * Guards the lifecycle flags and text counters, so each check and the send that follows it
     * happen as one step.
     */
    private val lock = Any()
    /**
     * Settled by the first terminal event, error, early close or cancel; later attempts to
     * complete it have no effect.
     */
    private val completion = CompletableFuture<RealtimeServerEvent>()
    /**
     * Volatile because attach writes it without taking the lock.
     */
    @Volatile
    private var socket: PlatformWebSocketSession? = null
    /**
     * Set only after the start frame is accepted, so a rejected start can be retried.
     */
    private var started = false
    /**
     * Set by the listener when a terminal event arrives; close() requires it.
     */
    private var terminal = false
    private var closed = false
    /**
     * Set after a stop or final text frame; it blocks any further input.
     */
    private var inputEnded = false
    private var nextTextSequence = 0L
    private var textCharacters = 0L

    internal val socketListener: PlatformWebSocketListener = object : PlatformWebSocketListener {
        override fun onOpen() { delegateListener.onOpen() }
        override fun onText(text: String) {
            try {
                val event = RealtimeServerEvent.parse(text)
                // A SessionStarted event must name the grant's capability; a mismatch goes to
                // onFailure and is never passed on as an event.
                if (event is RealtimeServerEvent.SessionStarted &&
                    event.capabilityCode() != grant.capabilityCode) {
                    throw IllegalStateException("Realtime session capability does not match its grant")
                }
                // Set under the lock so that close() sees it.
                if (event.terminal()) synchronized(lock) { terminal = true }
                if (event.terminal()) {
                    // An error event fails the future with its message; any other terminal event
                    // completes it; the delegate receives the event in both cases.
                    if (event is RealtimeServerEvent.ErrorEvent) completion.completeExceptionally(IllegalStateException(event.message()))
                    else completion.complete(event)
                }
                delegateListener.onEvent(event)
            } catch (error: Throwable) {
                // Parse errors take the same path, so they fail the future and reach the delegate
                // as a failure.
                onFailure(error)
            }
        }
        override fun onBinary(bytes: ByteArray) {
            // Only TTS sessions may receive binary audio.
            if (grant.capabilityCode != "tts_synthesize") {
                onFailure(IllegalStateException("Unexpected binary frame for realtime ASR"))
                return
            }
            // A frame must be non-empty, within maxFrameBytes and an even number of bytes; with a
            // 4096 limit, 4097 or 1001 bytes are rejected.
            if (bytes.isEmpty() || bytes.size.toLong() > grant.maxFrameBytes || bytes.size % 2 != 0) {
                onFailure(IllegalStateException("Realtime TTS audio frame is invalid"))
                return
            }
            delegateListener.onAudio(bytes)
        }
        // Does not set terminal, so after a failure cancel() is the way to end the session.
        override fun onFailure(error: Throwable) {
            completion.completeExceptionally(error)
            delegateListener.onFailure(error)
        }
        override fun onClosed(code: Int, reason: String) {
            // A close that arrives before any terminal event fails the future.
            if (!completion.isDone) completion.completeExceptionally(IllegalStateException("Realtime websocket closed before completion"))
            delegateListener.onClosed(code, reason)
        }
    }

    /**
     * Must run before start(); otherwise the start send sees a null socket and throws.
     */
    internal fun attach(socket: PlatformWebSocketSession) { this.socket = socket }

    fun start() { synchronized(lock) {
        check(!started && !terminal && !closed) { "Realtime session is not startable" }
        val value = socket
        requireSend(
            value,
            buildJsonObject {
                put("type", JsonPrimitive("start")); put("protocol_version", JsonPrimitive(grant.protocolVersion)); put("request_id", JsonPrimitive(grant.requestId))
            }.toString(),
        )
        started = true
    } }

    fun sendAudio(audio: ByteArray) { synchronized(lock) {
        requireStarted()
        require(grant.capabilityCode != "tts_synthesize") { "Binary audio input is not valid for TTS" }
        check(!inputEnded) { "Realtime input has already ended" }
        // Applies the same size limits as incoming frames and sends a copy, so later changes to
        // the caller's array cannot alter the frame.
        require(audio.isNotEmpty() && audio.size.toLong() <= grant.maxFrameBytes && audio.size % 2 == 0) { "Audio frame exceeds grant limit" }
        check(socket?.sendBinary(audio.copyOf()) == true) { "Realtime websocket rejected an audio frame" }
    } }

    fun stop(reason: String) { synchronized(lock) {
        requireStarted()
        // Only asr_stream accepts a stop frame, and only with one of the three listed reasons.
        require(grant.capabilityCode == "asr_stream") { "Stop frames are only valid for realtime ASR" }
        check(!inputEnded) { "Realtime input has already ended" }
        require(reason in setOf("client_completed", "client_cancelled", "app_backgrounded")) { "Realtime stop reason is invalid" }
        requireSend(socket, buildJsonObject { put("type", JsonPrimitive("stop")); put("reason", JsonPrimitive(reason)) }.toString())
        inputEnded = true
    } }

    fun sendFinalText(text: String) { synchronized(lock) {
        requireStarted()
        require(grant.capabilityCode == "tts_synthesize") { "Text input is only valid for TTS" }
        check(!inputEnded) { "Realtime TTS text input has already ended" }
        require(text.isNotEmpty()) { "Text is required" }
        // Counts code points, so "a😀" has length 3 but counts as 2.
        val textSize = text.codePointCount(0, text.length).toLong()
        // A single TTS text frame is capped at 4096 code points.
        require(textSize <= 4096L && textCharacters + textSize <= grant.maxTextCharacters) {
            "Text exceeds the TTS grant limit"
        }
        // The final flag and inputEnded allow only one text frame, so the sequence sent is always
        // 0.
        requireSend(socket, buildJsonObject { put("type", JsonPrimitive("input_text")); put("sequence", JsonPrimitive(nextTextSequence)); put("text", JsonPrimitive(text)); put("final", JsonPrimitive(true)) }.toString())
        nextTextSequence += 1; textCharacters += textSize; inputEnded = true
    } }

    fun completion(): CompletableFuture<RealtimeServerEvent> = completion
    /**
     * Sends a normal 1000 close once; repeated calls do nothing.
     */
    fun close() { synchronized(lock) { check(terminal) { "Await a terminal event before closing" }; if (!closed) { closed = true; socket?.close(1000, "client_complete") } } }
    /**
     * Fails the future only if it is still pending, then cancels the socket; closed makes repeated
     * calls do nothing.
     */
    fun cancel() { synchronized(lock) { if (!closed) { closed = true; completion.completeExceptionally(IllegalStateException("Realtime session was cancelled")); socket?.cancel() } } }
    private fun requireStarted() = check(started && !terminal && !closed) { "Realtime session has not started or is already closed" }
    /**
     * A null socket and a refused send both raise the same IllegalStateException.
     */
    private fun requireSend(value: PlatformWebSocketSession?, payload: String) { check(value != null && value.sendText(payload)) { "Realtime websocket rejected a message" } }
}
