package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

class ChatRepository {
    /**
     * A participant is dropped only when all three fields are blank after trimming; any blank
     * field that survives is stored as null rather than as an empty string.
     */
    private fun normalizeDecisionWheelParticipant(value: ChatDecisionWheelParticipant): ChatDecisionWheelParticipant? {
        val accountId = value.accountId?.trim()?.takeIf { it.isNotEmpty() }
        val displayName = value.displayName?.trim()?.takeIf { it.isNotEmpty() }
        val avatarUrl = value.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        if (accountId == null && displayName == null && avatarUrl == null) {
            return null
        }
        return ChatDecisionWheelParticipant(
            accountId = accountId,
            displayName = displayName,
            avatarUrl = avatarUrl
        )
    }

    /**
     * messageId and status are always written, so the "active" fallback in
     * parseSerializedMessageQuote applies only to JSON that lacks the key.
     */
    private fun serializeMessageQuote(value: ChatMessageQuote): String = simpleJsonObject(
        "messageId" to simpleJsonString(value.messageId),
        "senderAccountId" to value.senderAccountId?.let(::simpleJsonString),
        "kind" to value.kind?.let(::simpleJsonString),
        "status" to simpleJsonString(value.status),
        "textPreview" to value.textPreview?.let(::simpleJsonString),
        "mediaKind" to value.mediaKind?.let(::simpleJsonString),
        "createdAt" to value.createdAt?.let(::simpleJsonString)
    )

    private fun parseSerializedMessageQuote(rawJson: String?): ChatMessageQuote? {
        // Null or whitespace-only input returns null without attempting a parse.
        val raw = rawJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Any exception from parsing or building the quote turns into a null result instead of
        // propagating to the caller.
        return runCatching {
            val json = SimpleJsonObject.parse(raw)
            normalizeMessageQuote(
                ChatMessageQuote(
                    messageId = json.requiredString("messageId"),
                    senderAccountId = json.string("senderAccountId"),
                    kind = json.string("kind"),
                    status = json.string("status") ?: "active",
                    textPreview = json.string("textPreview"),
                    mediaKind = json.string("mediaKind"),
                    createdAt = json.string("createdAt")
                )
            )
        }.getOrNull()
    }

    /**
     * durationSec is written unquoted, as a bare number, because parseSerializedCallSummary reads
     * it with json.long rather than json.string.
     */
    private fun serializeCallSummary(value: ChatCallSummary): String = simpleJsonObject(
        "callSessionId" to simpleJsonString(value.callSessionId),
        "mediaMode" to simpleJsonString(value.mediaMode),
        "outcome" to simpleJsonString(value.outcome),
        "startedAt" to value.startedAt?.let(::simpleJsonString),
        "endedAt" to value.endedAt?.let(::simpleJsonString),
        "durationSec" to value.durationSec?.toString(),
        "endedByAccountId" to value.endedByAccountId?.let(::simpleJsonString),
        "initiatorAccountId" to value.initiatorAccountId?.let(::simpleJsonString),
        "coReadingSessionId" to value.coReadingSessionId?.let(::simpleJsonString),
        "callScene" to value.callScene?.let(::simpleJsonString)
    )

    private fun parseSerializedCallSummary(rawJson: String?): ChatCallSummary? {
        val raw = rawJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Malformed JSON or a failure while building the summary yields null instead of throwing.
        return runCatching {
            val json = SimpleJsonObject.parse(raw)
            normalizeCallSummary(
                ChatCallSummary(
                    callSessionId = json.requiredString("callSessionId"),
                    mediaMode = json.string("mediaMode") ?: "voice",
                    outcome = json.string("outcome") ?: "completed",
                    startedAt = json.string("startedAt"),
                    endedAt = json.string("endedAt"),
                    // A missing or negative duration is stored as null
                    durationSec = json.long("durationSec", -1L).takeIf { it >= 0L }?.toInt(),
                    endedByAccountId = json.string("endedByAccountId"),
                    initiatorAccountId = json.string("initiatorAccountId"),
                    coReadingSessionId = json.string("coReadingSessionId"),
                    callScene = json.string("callScene")
                )
            )
        }.getOrNull()
    }
}
