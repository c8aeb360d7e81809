package com.pelvania.mobile.chat

import com.platform.sdk.core.PlatformSdkException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val PELVANIA_AI_REQUEST_PATH = "/mobile/v1/products/pelvania/ai/requests"
private const val PELVANIA_AI_REALTIME_GRANT_PATH = "/mobile/v1/products/pelvania/ai/realtime-grants"
private const val MAX_REALTIME_TTS_TEXT_CHARACTERS = 4096L
/**
 * 1 MiB, 1,048,576 bytes.
 */
private const val MAX_AI_REQUEST_RESPONSE_BYTES = 1L * 1_048_576L

/**
 * A missing or extra key fails.
 */
private fun JsonObject.requireExactKeys(vararg expected: String) =
    require(keys == expected.toSet()) { "Realtime grant fields are invalid" }

private fun JsonObject.requiredObject(name: String) = this[name]?.jsonObject
    ?: error("Realtime grant $name is invalid")

private fun JsonObject.requiredString(name: String) = this[name]?.jsonPrimitive
    ?.takeIf { it.isString }?.content ?: error("Realtime grant $name is invalid")

private fun JsonObject.requiredLong(name: String) =
    optionalLong(name) ?: error("Realtime grant $name must be an integer")

/**
 * Quoted numbers such as "10" give null, as do non-integers such as 1.5.
 */
private fun JsonObject.optionalLong(name: String) =
    this[name]?.jsonPrimitive?.takeIf { !it.isString }?.content?.toLongOrNull()

/**
 * Reported as 502 with the request id; any cause stays attached.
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
    // Checks each UTF-16 char; surrogate halves are not control chars, so emoji pass. The default
    // minimum of 1 rejects empty text.
    val valid = size in minCodePoints..maxCodePoints &&
        all { character -> !Character.isISOControl(character) }
    if (!valid) error("Missing or invalid $fieldName")
    return this
}
