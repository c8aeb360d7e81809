/*
 * Serializes an llm_chat AiRequest and its messages into a JSON request body, and validates the
 * JSON reply before returning its text. The two functions work as a pair: the parser checks that
 * the reply echoes the same request_id and capability_code that the builder wrote. Any malformed
 * reply becomes a PlatformSdkException with code 502 and INVALID_AI_RESPONSE, carrying the
 * original error as its cause.
 */
package com.pelvania.mobile.chat

import com.platform.sdk.ai.AiLlmMessage
import com.platform.sdk.ai.AiRequest
import com.platform.sdk.core.PlatformSdkException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Limit on the returned text, counted in Unicode code points rather than UTF-16 chars: 32 * 1024 =
 * 32768.
 */
private const val PELVANIA_AI_REQUEST_RESPONSE_LIMIT = 32 * 1024

internal fun buildNativeLlmRequestBody(
    request: AiRequest,
    messages: List<AiLlmMessage>,
): String {
    // Only llm_chat is accepted; any other capability throws IllegalArgumentException before any
    // JSON is built.
    require(request.capabilityCode() == "llm_chat") { "Unsupported Pelvania AI request capability" }
    val messagesPayload =
        buildJsonArray {
            messages.forEach { message ->
                add(
                    buildJsonObject {
                        put("role", message.role())
                        put("content", message.content())
                    },
                )
            }
        }
    return buildJsonObject {
        put("scene_code", request.sceneCode())
        put("device_id", request.deviceId())
        put("request_id", request.requestId())
        put("idempotency_key", request.idempotencyKey())
        put("capability_code", request.capabilityCode())
        put("payload", buildJsonObject { put("messages", messagesPayload) })
    }.toString()
}

internal fun parseNativeLlmResponse(
    body: String,
    request: AiRequest,
): String {
    return try {
        val root = Json.parseToJsonElement(body).jsonObject
        // Exactly these four keys must be present, so one extra or missing key fails the whole
        // reply.
        requireExactKeys(root, "request_id", "status", "capability_code", "result")
        val requestId = requireResponseText(root.requiredString("request_id"), "request_id", 128)
        val status = requireResponseText(root.requiredString("status"), "status", 32)
        val capabilityCode =
            requireResponseText(root.requiredString("capability_code"), "capability_code", 128)
        // Any status other than exactly "succeeded" is reported as invalid, even when the result
        // text itself would pass.
        require(
            requestId == request.requestId() &&
                status == "succeeded" &&
                capabilityCode == request.capabilityCode(),
        ) { "AI response binding mismatch" }
        val result = root.requiredObject("result")
        requireExactKeys(result, "text")
        requireResponseText(
            result.requiredString("text"),
            "text",
            maxCodePoints = PELVANIA_AI_REQUEST_RESPONSE_LIMIT,
        )
    } catch (error: PlatformSdkException) {
        // Caught first so an existing SDK error keeps its own code instead of being wrapped as
        // INVALID_AI_RESPONSE below.
        throw error
    } catch (error: RuntimeException) {
        // Failures from require, error() and JSON parsing land here and are wrapped, with the
        // original kept as the cause.
        throw PlatformSdkException(
            502,
            "INVALID_AI_RESPONSE",
            "AI response is invalid",
            request.requestId(),
            "",
        ).apply { initCause(error) }
    }
}

private fun requireExactKeys(
    jsonObject: JsonObject,
    vararg names: String,
) {
    // Compared as sets, so key order does not matter.
    require(jsonObject.keys == names.toSet()) { "AI response fields are invalid" }
}

private fun JsonObject.requiredObject(name: String): JsonObject =
    this[name]?.jsonObject ?: error("AI response $name is invalid")

/**
 * A number, boolean or JSON null in this field fails, because isString is false for each of them.
 */
private fun JsonObject.requiredString(name: String): String =
    this[name]?.jsonPrimitive?.takeIf { it.isString }?.content ?: error("AI response $name is invalid")

private fun requireResponseText(
    value: String,
    fieldName: String,
    maxCodePoints: Int,
): String {
    // Empty text fails. A character outside the Basic Multilingual Plane counts as one toward the
    // limit. Any C0 control, DEL or C1 control also fails, so even a tab or newline makes the text
    // invalid.
    require(
        value.isNotEmpty() &&
            value.codePointCount(0, value.length) <= maxCodePoints &&
            value.none { character ->
                character.code < 0x20 || character.code in 0x7F until 0xA0
            },
    ) { "Invalid AI response $fieldName" }
    return value
}
