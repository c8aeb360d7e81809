/*
 * Calls the product backend over HTTP with the native session's bearer token, either for a
 * one-shot LLM reply or for a realtime grant. requestGrant strictly checks the grant response and
 * turns it into a NativeAiRealtimeGrant. openSession then connects a websocket with that grant's
 * own token and protocol version and returns the session, on which the caller must call start. Any
 * error status and any malformed grant are raised as PlatformSdkException.
 */
package com.pelvania.mobile.chat

import com.platform.sdk.ai.AiLlmMessage
import com.platform.sdk.ai.AiRealtimeSessionListener
import com.platform.sdk.ai.AiRequest
import com.platform.sdk.ai.RealtimeGrantRequest
import com.platform.sdk.core.PlatformHttpClient
import com.platform.sdk.core.PlatformRequest
import com.platform.sdk.core.PlatformRequestHeaders
import com.platform.sdk.core.PlatformSdkConfig
import com.platform.sdk.core.PlatformSdkException
import com.platform.sdk.core.PlatformWebSocketClient
import com.platform.sdk.core.OkHttpPlatformWebSocketClient
import com.platform.sdk.core.PlatformWebSocketRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val PELVANIA_AI_REQUEST_PATH = "/mobile/v1/products/pelvania/ai/requests"
private const val PELVANIA_AI_REALTIME_GRANT_PATH = "/mobile/v1/products/pelvania/ai/realtime-grants"
/**
 * Upper bound for a grant's text budget; it matches the per-frame cap in sendFinalText.
 */
private const val MAX_REALTIME_TTS_TEXT_CHARACTERS = 4096L
/**
 * A 1 MiB response cap, applied to LLM requests only.
 */
private const val MAX_AI_REQUEST_RESPONSE_BYTES = 1L * 1_048_576L

/**
 * Key order does not matter, but any extra or missing key fails.
 */
private fun JsonObject.requireExactKeys(vararg expected: String) =
    require(keys == expected.toSet()) { "Realtime grant fields are invalid" }

private fun JsonObject.requiredObject(name: String) = this[name]?.jsonObject
    ?: error("Realtime grant $name is invalid")

/**
 * Accepts only JSON strings; a number or null under the name fails.
 */
private fun JsonObject.requiredString(name: String) = this[name]?.jsonPrimitive
    ?.takeIf { it.isString }?.content ?: error("Realtime grant $name is invalid")

private fun JsonObject.requiredLong(name: String) =
    optionalLong(name) ?: error("Realtime grant $name must be an integer")

/**
 * Returns null for an absent key, a quoted number such as "5", a decimal such as 5.0, or null.
 */
private fun JsonObject.optionalLong(name: String) =
    this[name]?.jsonPrimitive?.takeIf { !it.isString }?.content?.toLongOrNull()

/**
 * Reports any grant parsing failure as a 502 INVALID_AI_GRANT and keeps the underlying error as
 * its cause.
 */
private fun invalidRealtimeGrant(requestId: String, cause: Throwable? = null) =
    PlatformSdkException(502, "INVALID_AI_GRANT", "Realtime AI grant is invalid", requestId, "").apply {
        if (cause != null) initCause(cause)
    }

/** Returns this text if its code point count is within range and it has no control characters. */
private fun String.requiredResponseText(
    fieldName: String,
    maxCodePoints: Int,
    minCodePoints: Int = 1,
): String {
    val size = codePointCount(0, length)
    val valid = size in minCodePoints..maxCodePoints &&
        all { character -> !Character.isISOControl(character) }
    if (!valid) error("Missing or invalid $fieldName")
    return this
}

/**
 * Realtime AI over the native account session: the grant is asked for with the session's bearer
 * token and endpoint, and the grant's socket is opened with the grant's own token.
 */
internal class NativeSessionAiRealtimeTransport(
    private val config: PlatformSdkConfig,
    private val accessToken: String,
    private val http: PlatformHttpClient,
    private val sockets: PlatformWebSocketClient = OkHttpPlatformWebSocketClient(),
) {
    /** Sends one llm_chat request and returns the checked reply text. */
    fun requestLlm(request: AiRequest, messages: List<AiLlmMessage>): String {
        // Posts to the BFF request path, with the response body capped at 1 MiB.
        val response = http.execute(
            PlatformRequest(
                "POST",
                config.resolveBffPath(PELVANIA_AI_REQUEST_PATH),
                headers(request.idempotencyKey(), request.requestId()),
                buildNativeLlmRequestBody(request, messages),
                MAX_AI_REQUEST_RESPONSE_BYTES,
            ),
        )
        // Any non-2xx status becomes an exception carrying that status, and the body is not read.
        if (response.statusCode() !in 200..299) {
            throw PlatformSdkException(response.statusCode(), "AI_REQUEST_FAILED", "AI request failed", request.requestId(), "")
        }
        return parseNativeLlmResponse(response.body(), request)
    }

    /**
     * Asks for a grant, then accepts only a granted reply that echoes this request and has exactly
     * the expected fields.
     */
    fun requestGrant(request: RealtimeGrantRequest): NativeAiRealtimeGrant {
        val headers = headers(request.idempotencyKey(), request.requestId())
        val body = buildJsonObject {
            put("scene_code", request.sceneCode())
            put("device_id", request.deviceId())
            put("request_id", request.requestId())
            put("idempotency_key", request.idempotencyKey())
            put("capability_code", request.capabilityCode())
            // Options are serialized and parsed again, so they are embedded as a JSON object
            // rather than a string.
            put("options", Json.parseToJsonElement(request.options().toJson()))
        }.toString()
        val response = http.execute(
            PlatformRequest("POST", config.resolveBffPath(PELVANIA_AI_REALTIME_GRANT_PATH), headers, body),
        )
        if (response.statusCode() !in 200..299) {
            throw PlatformSdkException(response.statusCode(), "AI_GRANT_FAILED", "Realtime AI grant request failed", request.requestId(), "")
        }
        return try {
            // JSON syntax errors, failed require checks and error() calls are all
            // RuntimeExceptions and are rewrapped at the catch below.
            val root = Json.parseToJsonElement(response.body()).jsonObject
            root.requireExactKeys("request_id", "status", "capability_code", "ai_grant")
            // The grant must be granted and echo this request's id and capability.
            require(root.requiredString("status") == "granted") { "Realtime grant was not granted" }
            require(root.requiredString("request_id") == request.requestId()) { "Realtime grant request_id mismatch" }
            require(root.requiredString("capability_code") == request.capabilityCode()) { "Realtime grant capability mismatch" }
            val grant = root.requiredObject("ai_grant")
            grant.requireExactKeys("access_token", "expires_at", "websocket_path", "protocol_version", "limits")
            val limits = grant.requiredObject("limits")
            // Whether max_text_characters is present decides which key set is allowed. If it is
            // present but sent as a string, this returns null and the three-key check then fails
            // on the extra key.
            val maxTextCharacters = limits.optionalLong("max_text_characters")
            if (maxTextCharacters == null) {
                limits.requireExactKeys("max_session_seconds", "max_frame_bytes", "idle_timeout_seconds")
            } else {
                limits.requireExactKeys("max_session_seconds", "max_frame_bytes", "idle_timeout_seconds", "max_text_characters")
            }
            // Must be an integer but is not kept in the grant.
            limits.requiredLong("max_session_seconds")
            // The id and capability come from the request, which the checks above have already
            // matched to the response.
            NativeAiRealtimeGrant(
                requestId = request.requestId(),
                capabilityCode = request.capabilityCode(),
                accessToken = grant.requiredString("access_token"),
                expiresAt = grant.requiredString("expires_at"),
                websocketPath = grant.requiredString("websocket_path"),
                protocolVersion = grant.requiredString("protocol_version"),
                idleTimeoutSeconds = limits.requiredLong("idle_timeout_seconds"),
                maxFrameBytes = limits.requiredLong("max_frame_bytes"),
                maxTextCharacters = (maxTextCharacters ?: MAX_REALTIME_TTS_TEXT_CHARACTERS)
                    .coerceAtMost(MAX_REALTIME_TTS_TEXT_CHARACTERS),
            )
        } catch (error: RuntimeException) {
            throw invalidRealtimeGrant(request.requestId(), error)
        }
    }

    /**
     * Adds the session token, idempotency key and request id to the config's JSON headers for each
     * call.
     */
    private fun headers(idempotencyKey: String, requestId: String): MutableMap<String, String> =
        PlatformRequestHeaders.json(config).apply {
            put("Authorization", "Bearer $accessToken")
            put("Idempotency-Key", idempotencyKey)
            put("X-Request-Id", requestId)
        }

    /**
     * Builds the session before connecting so its listener is ready for connect. The socket uses
     * the grant's token rather than the session token, and it is attached only after connect
     * returns.
     */
    fun openSession(grant: NativeAiRealtimeGrant, listener: AiRealtimeSessionListener): NativeSessionAiRealtimeSession {
        val session = NativeSessionAiRealtimeSession(grant, listener)
        val socket = sockets.connect(
            PlatformWebSocketRequest.builder()
                .uri(config.resolveRealtimePath(grant.websocketPath))
                .header("Authorization", "Bearer ${grant.accessToken}")
                .header("X-Request-Id", grant.requestId)
                .header("X-Platform-AI-Protocol-Version", grant.protocolVersion)
                .build(),
            session.socketListener,
        )
        session.attach(socket)
        return session
    }
}
