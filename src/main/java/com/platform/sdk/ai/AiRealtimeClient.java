/*
 * Obtains a realtime AI grant over HTTP, then opens a WebSocket session authorised by that grant.
 * requestGrant checks the request against product rules and posts a hand-built JSON body with
 * authenticated headers. It then verifies the HTTP status, the grant status and the capability,
 * and turns the response into a RealtimeGrant with its limits. openSession connects with the
 * grant's token and protocol version, passes each transport callback on to the caller's listener,
 * and also routes terminal events, failures and closes to the AiRealtimeSession it returns.
 * Because the socket can report outcomes before that session object exists, a lock and two atomic
 * references hold the first early outcome and apply it once the session is registered.
 */
package com.platform.sdk.ai;

import com.platform.sdk.core.PlatformAccessTokenProvider;
import com.platform.sdk.core.PlatformAppAttestationProvider;
import com.platform.sdk.core.PlatformHttpClient;
import com.platform.sdk.core.PlatformRequest;
import com.platform.sdk.core.PlatformRequestHeaders;
import com.platform.sdk.core.PlatformResponse;
import com.platform.sdk.core.PlatformSdkConfig;
import com.platform.sdk.core.PlatformSdkException;
import com.platform.sdk.core.PlatformWebSocketClient;
import com.platform.sdk.core.PlatformWebSocketListener;
import com.platform.sdk.core.PlatformWebSocketRequest;
import com.platform.sdk.core.PlatformWebSocketSession;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

public final class AiRealtimeClient {

    private final PlatformSdkConfig config;
    private final PlatformHttpClient http;
    private final PlatformAccessTokenProvider accessTokens;
    private final PlatformAppAttestationProvider attestation;

    public AiRealtimeClient(PlatformSdkConfig config,
                            PlatformHttpClient http,
                            PlatformAccessTokenProvider accessTokens,
                            PlatformAppAttestationProvider attestation) {
        // All four collaborators are required, so a missing one fails here with the parameter name
        // rather than later in the middle of a request.
        this.config = Objects.requireNonNull(config, "config");
        this.http = Objects.requireNonNull(http, "http");
        this.accessTokens = Objects.requireNonNull(accessTokens, "accessTokens");
        this.attestation = Objects.requireNonNull(attestation, "attestation");
    }

    public RealtimeGrant requestGrant(RealtimeGrantRequest request) {
        Objects.requireNonNull(request, "request");
        // When the configured product is phone, the TTS and ASR capability codes are refused
        // before any token is fetched or any request is sent. Other products and capabilities pass
        // through.
        if ("phone".equals(config.productId())
                && ("tts_synthesize".equals(request.capabilityCode())
                || "asr_stream".equals(request.capabilityCode()))) {
            throw new IllegalArgumentException(
                    "ordinary realtime TTS/ASR is disabled for Phone phase one");
        }
        // Headers are built anew on each call from the current access token and the attestation
        // provider, tagged with the operation name for this request.
        Map<String, String> headers = PlatformRequestHeaders.authenticatedJson(
                config,
                accessTokens.accessToken(),
                attestation,
                "ai.realtime_grant");
        // The idempotency key is sent twice: once in this header and once in the body.
        headers.put("Idempotency-Key", request.idempotencyKey());
        // The body is built by string concatenation. Each string field goes through AiJson.escape,
        // while options are inserted as the raw JSON text their toJson returns.
        String body = "{\"scene_code\":\"" + AiJson.escape(request.sceneCode())
                + "\",\"device_id\":\"" + AiJson.escape(request.deviceId())
                + "\",\"request_id\":\"" + AiJson.escape(request.requestId())
                + "\",\"idempotency_key\":\"" + AiJson.escape(request.idempotencyKey())
                + "\",\"capability_code\":\"" + AiJson.escape(request.capabilityCode())
                + "\",\"options\":" + request.options().toJson()
                + "}";
        PlatformRequest platformRequest = new PlatformRequest(
                "POST",
                config.resolveBffPath("mobile/v1/products/"
                        + config.productId()
                        + "/ai/realtime-grants"),
                headers,
                body);
        PlatformResponse response = http.execute(platformRequest);
        // Any status outside 200–299 becomes an exception built by failure. For example, 204
        // passes, while 199 or 302 is rejected.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw failure(response);
        }
        // A 2xx reply still fails unless its status field reads granted. That exception carries
        // the HTTP status and the caller's request id, with an empty trace id.
        if (!"granted".equals(AiJson.requiredString(response.body(), "status"))) {
            throw new PlatformSdkException(
                    response.statusCode(),
                    "AI_GRANT_NOT_GRANTED",
                    "realtime grant was not granted",
                    request.requestId(),
                    "");
        }
        String aiGrant = AiJson.requiredObject(response.body(), "ai_grant");
        String limits = AiJson.requiredObject(aiGrant, "limits");
        String grantCapability = AiJson.requiredString(response.body(), "capability_code");
        // The capability in the response must equal the requested one exactly. A mismatch is
        // reported with status 0 rather than the HTTP status.
        if (!request.capabilityCode().equals(grantCapability)) {
            throw new PlatformSdkException(
                    0,
                    "AI_GRANT_CAPABILITY_MISMATCH",
                    "grant capability does not match request",
                    request.requestId(),
                    "");
        }
        // The grant's request id is taken from the response body, not from the request. Every
        // limit is read as required except max_text_characters, which becomes 0 when it is absent.
        return new RealtimeGrant(
                AiJson.requiredString(response.body(), "request_id"),
                grantCapability,
                AiJson.requiredString(aiGrant, "access_token"),
                AiJson.requiredString(aiGrant, "expires_at"),
                AiJson.requiredString(aiGrant, "websocket_path"),
                AiJson.requiredString(aiGrant, "protocol_version"),
                new RealtimeGrantLimits(
                        AiJson.requiredLong(limits, "max_session_seconds"),
                        AiJson.requiredLong(limits, "max_frame_bytes"),
                        AiJson.requiredLong(limits, "idle_timeout_seconds"),
                        optionalLong(limits, "max_text_characters")));
    }

    public AiRealtimeSession openSession(
            RealtimeGrant grant,
            PlatformWebSocketClient sockets,
            AiRealtimeSessionListener listener) {
        Objects.requireNonNull(grant, "grant");
        Objects.requireNonNull(sockets, "sockets");
        Objects.requireNonNull(listener, "listener");

        // The handshake uses the plain JSON headers rather than the authenticated ones, with the
        // grant's own access token as the bearer credential.
        Map<String, String> headers = standardHeaders();
        headers.put("Authorization", "Bearer " + grant.accessToken());
        headers.put("X-Request-Id", grant.requestId());
        headers.put("X-Platform-AI-Protocol-Version", grant.protocolVersion());

        // Terminal outcomes that arrive before the session object is registered
        // (including ones delivered synchronously inside sockets.connect()) are
        // held behind the handoff lock and applied once the session is set.
        Object handoffLock = new Object();
        // active holds the session once openSession registers it. earlyOutcome holds at most one
        // outcome that arrived before then.
        AtomicReference<AiRealtimeSession> active = new AtomicReference<>();
        AtomicReference<DeferredOutcome> earlyOutcome = new AtomicReference<>();

        PlatformWebSocketSession rawSession = sockets.connect(
                websocketRequest(grant, headers),
                new PlatformWebSocketListener() {
                    @Override
                    public void onOpen() {
                        listener.onOpen();
                    }

                    @Override
                    public void onText(String frame) {
                        RealtimeServerEvent event;
                        try {
                            // Parsing, the capability check and delivery of a terminal event to
                            // the session all share one try. A failure in any of them is reported
                            // as a transport failure, and onEvent is skipped for that frame.
                            event = RealtimeServerEvent.parse(frame);
                            assertEventCapability(grant, event);
                            // Only terminal events go to the session. Every event that gets
                            // through this block, terminal or not, then goes to the listener.
                            if (event.terminal()) {
                                deliverOrRemember(
                                        handoffLock, active, earlyOutcome,
                                        session -> session.onServerEvent(event));
                            }
                        } catch (RuntimeException error) {
                            deliverOrRemember(
                                    handoffLock, active, earlyOutcome,
                                    session -> session.onTransportFailure(error));
                            listener.onFailure(error);
                            return;
                        }
                        listener.onEvent(event);
                    }

                    @Override
                    public void onBinary(byte[] frame) {
                        // Binary frames are accepted only under a TTS grant. With any other
                        // capability they are reported as a failure to both the session and the
                        // listener.
                        if (!"tts_synthesize".equals(grant.capabilityCode())) {
                            IllegalStateException error = new IllegalStateException(
                                    "binary server frames are only valid for TTS");
                            deliverOrRemember(
                                    handoffLock, active, earlyOutcome,
                                    session -> session.onTransportFailure(error));
                            listener.onFailure(error);
                            return;
                        }
                        // The listener receives a copy, so changes it makes do not touch the array
                        // the transport passed in.
                        listener.onAudio(frame.clone());
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // A null error from the transport is replaced, so the session and the
                        // listener always get a non-null Throwable.
                        Throwable failure = error != null
                                ? error
                                : new IllegalStateException("realtime transport failed");
                        deliverOrRemember(
                                handoffLock, active, earlyOutcome,
                                session -> session.onTransportFailure(failure));
                        listener.onFailure(failure);
                    }

                    @Override
                    public void onClosed(int code, String reason) {
                        deliverOrRemember(
                                handoffLock, active, earlyOutcome,
                                session -> session.onTransportClosed(code, reason));
                        listener.onClosed(code, reason);
                    }
                });
        AiRealtimeSession session = new AiRealtimeSession(grant, rawSession);
        // Registration and the draining of the early outcome happen under the same lock that
        // deliverOrRemember takes. Each outcome is therefore either stored before this block and
        // applied here, or applied directly once the session is set. Only the first early outcome
        // reaches the session, although the listener has already been told of every outcome.
        synchronized (handoffLock) {
            active.set(session);
            DeferredOutcome outcome = earlyOutcome.getAndSet(null);
            if (outcome != null) {
                outcome.apply(session);
            }
        }
        return session;
    }

    /**
     * Delivers a terminal transport outcome to the active session, or retains
     * the first such outcome until the session exists.
     */
    private static void deliverOrRemember(
            Object handoffLock,
            AtomicReference<AiRealtimeSession> active,
            AtomicReference<DeferredOutcome> earlyOutcome,
            DeferredOutcome outcome) {
        synchronized (handoffLock) {
            AiRealtimeSession session = active.get();
            if (session == null) {
                // compareAndSet keeps the first early outcome. For example, a failure followed by
                // a close, both before registration, leaves only the failure to be applied.
                earlyOutcome.compareAndSet(null, outcome);
            } else {
                outcome.apply(session);
            }
        }
    }

    private interface DeferredOutcome {
        void apply(AiRealtimeSession session);
    }

    private static void assertEventCapability(RealtimeGrant grant, RealtimeServerEvent event) {
        // Only SessionStarted events carry a capability to check; every other event type passes
        // without a check.
        if (event instanceof RealtimeServerEvent.SessionStarted) {
            String capability = ((RealtimeServerEvent.SessionStarted) event).capabilityCode();
            if (!grant.capabilityCode().equals(capability)) {
                throw new IllegalStateException("realtime session capability does not match its grant");
            }
        }
    }

    private PlatformWebSocketRequest websocketRequest(
            RealtimeGrant grant, Map<String, String> headers) {
        // The socket URI is the grant's websocket path resolved against the configured realtime
        // base, and every header in the map is copied onto the request.
        PlatformWebSocketRequest.Builder builder = PlatformWebSocketRequest.builder()
                .uri(config.resolveRealtimePath(grant.websocketPath()));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.build();
    }

    private Map<String, String> standardHeaders() {
        return PlatformRequestHeaders.json(config);
    }

    private static long optionalLong(String json, String name) {
        Long value = AiJson.longField(json, name);
        // A null from AiJson.longField becomes 0, so an absent optional limit reads as 0.
        return value == null ? 0L : value;
    }

    private static PlatformSdkException failure(PlatformResponse response) {
        String requestId = AiJson.stringField(response.body(), "request_id");
        String traceId = AiJson.stringField(response.body(), "trace_id");
        String error = AiJson.objectField(response.body(), "error");
        // Without an error object, the code is built from the status with a generic message; for
        // example, a 503 reply gives AI_GRANT_HTTP_503. With an error object, its code and message
        // fields are used instead. The request and trace ids are read from the body in either
        // case.
        String code = error == null
                ? "AI_GRANT_HTTP_" + response.statusCode()
                : AiJson.stringField(error, "code");
        String message = error == null
                ? "realtime grant request failed"
                : AiJson.stringField(error, "message");
        return new PlatformSdkException(
                response.statusCode(), code, message, requestId, traceId);
    }
}
