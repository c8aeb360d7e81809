/*
 * Turns the JSON text of busy send responses into BusySendDecision,
 * BusyCanonicalRelationshipMessage and BusyBufferedMessage values. Missing strings come back as
 * empty text because optString yields an empty string, most values are trimmed, and a few optional
 * fields become null when empty. All three readers share parseBusyMessageCandidate for the nested
 * candidate.
 */
package com.pelvania.mobile.chat

import org.json.JSONObject

// Readers of the busy send responses. Each accepts the object itself or the object wrapped under
// its name, and returns null (or throws, for the required message) when the id is missing.

internal fun parseBusySendDecision(rawJson: String): BusySendDecision? {
    // Malformed JSON yields null rather than an exception.
    val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
    // The decision wrapper is tried before sendDecision; with neither, the root is read as the
    // decision.
    val json = root.optJSONObject("decision") ?: root.optJSONObject("sendDecision") ?: root
    // ifEmpty with return is a non-local return, so an absent or all-whitespace decisionId ends
    // the whole parse with null.
    val decisionId = json.optString("decisionId").trim().ifEmpty { return null }
    // allowedActions drops blank entries and becomes an empty list when the array is absent.
    // resolvedAt alone turns empty into null; the other strings stay empty.
    return BusySendDecision(
        decisionId = decisionId,
        busyStatusId = json.optString("busyStatusId").trim(),
        threadId = json.optString("threadId").trim(),
        status = json.optString("status").trim(),
        candidate = parseBusyMessageCandidate(json.optJSONObject("candidate")),
        deadlineAt = json.optString("deadlineAt").trim(),
        allowedActions = json.optJSONArray("allowedActions")
            ?.let { array -> (0 until array.length()).map { array.optString(it).trim() }.filter { it.isNotEmpty() } }
            .orEmpty(),
        createdAt = json.optString("createdAt").trim(),
        resolvedAt = json.optString("resolvedAt").trim().ifEmpty { null },
    )
}

internal fun parseBusyCanonicalMessageFromAction(rawJson: String): BusyCanonicalRelationshipMessage {
    // There is no runCatching here, so malformed JSON throws JSONException to the caller.
    val root = JSONObject(rawJson)
    val json = root.optJSONObject("message") ?: root.optJSONObject("canonicalMessage") ?: root
    // Falls back to id when messageId is absent or blank; for example {"id":" m1 "} gives m1.
    val messageId = json.optString("messageId").trim().ifEmpty { json.optString("id").trim() }
    require(messageId.isNotEmpty()) { "messageId is required" }
    // candidate is required, so a missing candidate object or one with a blank kind throws
    // IllegalArgumentException; a missing appendSequence reads as 0.
    return BusyCanonicalRelationshipMessage(
        messageId = messageId,
        threadId = json.optString("threadId").trim(),
        senderAccountId = json.optString("senderAccountId").trim(),
        receiverAccountId = json.optString("receiverAccountId").trim(),
        candidate = requireNotNull(parseBusyMessageCandidate(json.optJSONObject("candidate"))) { "candidate is required" },
        authoredAt = json.optString("authoredAt").trim(),
        committedAt = json.optString("committedAt").trim(),
        appendSequence = json.optInt("appendSequence"),
    )
}

internal fun parseBusyBufferedMessageActionResponse(rawJson: String): BusyBufferedMessage? {
    val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
    val json = root.optJSONObject("bufferedMessage") ?: root
    val bufferedMessageId = json.optString("bufferedMessageId").trim().ifEmpty { return null }
    // Trims the value and turns an empty result into null.
    fun optional(key: String) = json.optString(key).trim().ifEmpty { null }
    // committedAppendSequence and retryable check has() first, so an absent key gives null instead
    // of optInt's 0 or optBoolean's false. revision and the other counters still read 0 when
    // missing.
    return BusyBufferedMessage(
        bufferedMessageId = bufferedMessageId,
        decisionId = json.optString("decisionId").trim(),
        busyStatusId = json.optString("busyStatusId").trim(),
        threadId = json.optString("threadId").trim(),
        senderAccountId = json.optString("senderAccountId").trim(),
        receiverAccountId = json.optString("receiverAccountId").trim(),
        status = json.optString("status").trim(),
        revision = json.optInt("revision"),
        candidate = parseBusyMessageCandidate(json.optJSONObject("candidate")),
        authoredAt = json.optString("authoredAt").trim(),
        acceptedAt = json.optString("acceptedAt").trim(),
        acceptedSequence = json.optInt("acceptedSequence"),
        releaseDeadlineAt = optional("releaseDeadlineAt"),
        releaseAttemptCount = json.optInt("releaseAttemptCount"),
        committedMessageId = optional("committedMessageId"),
        committedAt = optional("committedAt"),
        committedAppendSequence = if (json.has("committedAppendSequence")) json.optInt("committedAppendSequence") else null,
        failedAt = optional("failedAt"),
        failureCode = optional("failureCode"),
        retryable = if (json.has("retryable")) json.optBoolean("retryable") else null,
        cancelledAt = optional("cancelledAt"),
        createdAt = json.optString("createdAt").trim(),
        updatedAt = json.optString("updatedAt").trim(),
    )
}

private fun parseBusyMessageCandidate(json: JSONObject?): BusyMessageCandidate? {
    // An absent candidate object or a blank kind gives null; each caller decides whether that is
    // allowed.
    val kind = json?.optString("kind")?.trim()?.ifEmpty { null } ?: return null
    // Unlike every other field here, text is not trimmed, so its whitespace is kept and only a
    // fully empty text becomes null.
    return BusyMessageCandidate(
        kind = kind,
        text = json.optString("text").ifEmpty { null },
        mediaRef = json.optString("mediaRef").trim().ifEmpty { null },
        operationRef = json.optString("operationRef").trim().ifEmpty { null },
    )
}
