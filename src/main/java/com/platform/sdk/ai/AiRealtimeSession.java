package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformWebSocketSession;

import java.util.Arrays;
import java.util.List;

/**
 * One realtime exchange over an open socket: start first, then audio frames and a stop (ASR), or
 * text input (TTS). A terminal server event, a transport failure, a close or cancel ends it.
 */
public final class AiRealtimeSession {
    /** A single TTS text frame is capped at 4096 code points. */
    private static final long MAX_TEXT_FRAME_CODE_POINTS = 4096L;
    private static final List<String> STOP_REASONS =
            Arrays.asList("client_completed", "client_cancelled", "app_backgrounded");

    private final RealtimeGrant grant;
    private final PlatformWebSocketSession socket;
    private final Object lock = new Object();
    private boolean started;
    private boolean inputEnded;
    private boolean ended;
    private long nextTextSequence;
    private long textCharacters;

    AiRealtimeSession(RealtimeGrant grant, PlatformWebSocketSession socket) {
        this.grant = grant;
        this.socket = socket;
    }

    public RealtimeGrant grant() {
        return grant;
    }

    /** Sends the start frame; allowed once, before any input. */
    public void start() {
        synchronized (lock) {
            if (started || ended) throw new IllegalStateException("realtime session is not startable");
            send("{\"type\":\"start\",\"protocol_version\":\"" + AiJson.escape(grant.protocolVersion())
                    + "\",\"request_id\":\"" + AiJson.escape(grant.requestId()) + "\"}");
            started = true;
        }
    }

    /** Sends one PCM frame (not for TTS): non-empty, of even length and within the grant's frame limit. */
    public void sendAudio(byte[] audio) {
        synchronized (lock) {
            requireInputOpen();
            if (RealtimeCapabilityCode.TTS_SYNTHESIZE.equals(grant.capabilityCode())) {
                throw new IllegalArgumentException("binary audio input is not valid for TTS");
            }
            if (audio == null || audio.length == 0 || audio.length > grant.limits().maxFrameBytes() || audio.length % 2 != 0) {
                throw new IllegalArgumentException("audio frame exceeds grant limit");
            }
            if (!socket.sendBinary(audio.clone())) {
                throw new IllegalStateException("realtime websocket rejected an audio frame");
            }
        }
    }

    /** Ends ASR input with one of the known reasons. */
    public void stop(String reason) {
        synchronized (lock) {
            requireInputOpen();
            if (!RealtimeCapabilityCode.ASR_STREAM.equals(grant.capabilityCode())) {
                throw new IllegalArgumentException("stop frames are only valid for realtime ASR");
            }
            if (!STOP_REASONS.contains(reason)) throw new IllegalArgumentException("realtime stop reason is invalid");
            send("{\"type\":\"stop\",\"reason\":\"" + AiJson.escape(reason) + "\"}");
            inputEnded = true;
        }
    }

    /** Sends TTS text in sequence order from 0; a final frame ends the input. */
    public void sendInputText(long sequence, String text, boolean finalText) {
        synchronized (lock) {
            requireInputOpen();
            if (!RealtimeCapabilityCode.TTS_SYNTHESIZE.equals(grant.capabilityCode())) {
                throw new IllegalArgumentException("text input is only valid for TTS");
            }
            if (sequence != nextTextSequence) throw new IllegalArgumentException("text sequence is out of order");
            if (text == null || text.isEmpty()) throw new IllegalArgumentException("text is required");
            long size = text.codePointCount(0, text.length());
            long limit = grant.limits().maxTextCharacters();
            if (size > MAX_TEXT_FRAME_CODE_POINTS || limit > 0 && textCharacters + size > limit) {
                throw new IllegalArgumentException("text exceeds the TTS grant limit");
            }
            send("{\"type\":\"input_text\",\"sequence\":" + sequence + ",\"text\":\"" + AiJson.escape(text)
                    + "\",\"final\":" + finalText + "}");
            nextTextSequence++;
            textCharacters += size;
            inputEnded = finalText;
        }
    }

    /** Drops the socket at once; later calls do nothing. */
    public void cancel() {
        synchronized (lock) {
            if (ended) return;
            ended = true;
        }
        socket.cancel();
    }

    void onServerEvent(RealtimeServerEvent event) {
        if (!event.terminal()) return;
        synchronized (lock) {
            if (ended) return;
            ended = true;
        }
        socket.close(1000, "client_complete");
    }

    void onTransportFailure(Throwable error) {
        synchronized (lock) {
            ended = true;
        }
    }

    void onTransportClosed(int code, String reason) {
        synchronized (lock) {
            ended = true;
        }
    }

    private void requireInputOpen() {
        if (!started || inputEnded || ended) {
            throw new IllegalStateException("realtime session has not started or its input has ended");
        }
    }

    private void send(String frame) {
        if (!socket.sendText(frame)) throw new IllegalStateException("realtime websocket rejected a message");
    }
}
