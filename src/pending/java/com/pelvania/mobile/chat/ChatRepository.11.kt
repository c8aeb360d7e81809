package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

/**
 * Client message ids come from the injected factory, so tests can supply fixed values.
 */
class ChatRepository(
    private val clientMessageIdFactory: () -> String,
) {
    /**
     * A blank or whitespace-only id from the factory throws IllegalStateException rather than
     * returning an empty id.
     */
    fun newMessageAttemptId(): String {
        return clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: error("Client message id is required.")
    }

    /**
     * A blank id throws IllegalArgumentException through require. Otherwise the trimmed value is
     * returned.
     */
    private fun normalizeThreadId(threadId: String): String {
        val normalized = threadId.trim()
        require(normalized.isNotEmpty()) { "Thread id is required." }
        return normalized
    }

    /**
     * Returns null to reject an item whose message id is blank or whose thread does not match.
     * expectedThreadId is compared without trimming, so callers pass it already trimmed. Blank
     * optional strings become null, and blank kind, status, sendState and readState fall back to
     * their defaults.
     */
    internal fun normalizeMessageItem(
        expectedThreadId: String,
        item: ChatMessageItem,
        allowBlankThreadId: Boolean,
    ): ChatMessageItem? {
        val messageId = item.messageId.trim()
        if (messageId.isEmpty()) {
            return null
        }
        val normalizedThreadId = item.threadId.trim()
            .ifEmpty {
                // ifEmpty is inline, so this return exits normalizeMessageItem, not just the
                // lambda.
                if (!allowBlankThreadId) {
                    return null
                }
                expectedThreadId
            }
        if (normalizedThreadId != expectedThreadId) {
            return null
        }
        // Alias sets drop blanks and the item's own id. For example, messageId "m1" with aliases
        // [" m1 ", "m2", "", "m2"] becomes {"m2"}. Sequence and activity fields are copied
        // unchanged.
        return item.copy(
            threadId = normalizedThreadId,
            messageId = messageId,
            clientMessageId = item.clientMessageId?.trim()?.takeIf { it.isNotEmpty() },
            senderAccountId = item.senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
            senderType = item.senderType?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            createdAt = item.createdAt?.trim()?.takeIf { it.isNotEmpty() },
            kind = item.kind.trim().ifEmpty { "text" },
            status = item.status.trim().ifEmpty { "active" },
            sendState = item.sendState.trim().ifEmpty { "sent" },
            readState = item.readState.trim().ifEmpty { "unread" },
            readAt = item.readAt?.trim()?.takeIf { it.isNotEmpty() },
            recalledAt = item.recalledAt?.trim()?.takeIf { it.isNotEmpty() },
            recalledByAccountId = item.recalledByAccountId?.trim()?.takeIf { it.isNotEmpty() },
            quote = item.quote?.let(::normalizeMessageQuote),
            mediaKey = item.mediaKey?.trim()?.takeIf { it.isNotEmpty() },
            mediaMimeType = item.mediaMimeType?.trim()?.takeIf { it.isNotEmpty() },
            mediaSignedUrl = item.mediaSignedUrl?.trim()?.takeIf { it.isNotEmpty() },
            localAttachmentPath = item.localAttachmentPath?.trim()?.takeIf { it.isNotEmpty() },
            fileName = item.fileName?.trim()?.takeIf { it.isNotEmpty() },
            durationMs = item.durationMs?.takeIf { it >= 0 },
            mediaSource = item.mediaSource?.trim()?.takeIf { it.isNotEmpty() },
            interactionType = item.interactionType,
            interactionSource = item.interactionSource?.trim()?.takeIf { it.isNotEmpty() },
            callSummary = item.callSummary?.let(::normalizeCallSummary),
            timelineCard = item.timelineCard?.let(::normalizeTimelineCard),
            originalAppendSequence = item.originalAppendSequence,
            lastActivityAt = item.lastActivityAt,
            lastActivityActorAccountId = item.lastActivityActorAccountId,
            activitySequence = item.activitySequence,
            stateVersion = item.stateVersion,
            messageIdAliases = item.messageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .filterNot { value -> value == messageId }
                .toSet(),
            clientMessageIdAliases = item.clientMessageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .filterNot { value -> value == item.clientMessageId?.trim() }
                .toSet(),
        )
    }

    /**
     * Any exception while parsing or building the item yields null instead of propagating.
     * threadId falls back to fallbackThreadId when absent.
     */
    private fun parseMessageItem(rawJson: String, fallbackThreadId: String): ChatMessageItem? {
        return try {
            val root = SimpleJsonObject.parse(rawJson)
            // body falls back to the "text" key, then to an empty string. Numeric fields default
            // to -1 as an absent marker. durationMs keeps zero, but the sequence and version
            // fields need at least 1, so 0 reads as absent. quote, callSummary and timelineCard
            // are read as strings because serializeMessageItem writes them as JSON strings holding
            // their own serialized form.
            ChatMessageItem(
                threadId = root.string("threadId") ?: fallbackThreadId,
                messageId = root.requiredString("messageId"),
                clientMessageId = root.string("clientMessageId"),
                senderAccountId = root.string("senderAccountId"),
                senderType = root.string("senderType"),
                body = root.string("body") ?: root.string("text").orEmpty(),
                createdAt = root.string("createdAt"),
                kind = root.string("kind") ?: "text",
                status = root.string("status") ?: "active",
                sendState = root.string("sendState") ?: "sent",
                readState = root.string("readState") ?: "unread",
                readAt = root.string("readAt"),
                recalledAt = root.string("recalledAt"),
                recalledByAccountId = root.string("recalledByAccountId"),
                quote = parseSerializedMessageQuote(root.string("quote")),
                mediaKey = root.string("mediaKey"),
                mediaMimeType = root.string("mediaMimeType"),
                mediaSignedUrl = root.string("mediaSignedUrl"),
                localAttachmentPath = root.string("localAttachmentPath"),
                fileName = root.string("fileName"),
                durationMs = root.long("durationMs", -1L).takeIf { it >= 0 }?.toInt(),
                mediaSource = root.string("mediaSource"),
                interactionType = PairChatInteractionType.fromWireValue(root.string("interactionType")),
                interactionSource = root.string("interactionSource"),
                callSummary = parseSerializedCallSummary(root.string("callSummary")),
                timelineCard = parseSerializedTimelineCard(root.string("timelineCard")),
                originalAppendSequence = root.long("originalAppendSequence", -1L).takeIf { it >= 1 },
                lastActivityAt = root.string("lastActivityAt"),
                lastActivityActorAccountId = root.string("lastActivityActorAccountId"),
                activitySequence = root.long("activitySequence", -1L).takeIf { it >= 1 },
                stateVersion = root.long("stateVersion", -1L).takeIf { it >= 1 },
                messageIdAliases = root.stringList("messageIdAliases").toSet(),
                clientMessageIdAliases = root.stringList("clientMessageIdAliases").toSet(),
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Numbers are written unquoted via toString to match root.long on read. Nested values are
     * serialized, then wrapped as a string.
     */
    private fun serializeMessageItem(item: ChatMessageItem): String {
        // Alias lists are trimmed, deduplicated and sorted, so the same set always produces the
        // same text. An empty list becomes null.
        return simpleJsonObject(
            "threadId" to simpleJsonString(item.threadId),
            "messageId" to simpleJsonString(item.messageId),
            "clientMessageId" to item.clientMessageId?.let(::simpleJsonString),
            "senderAccountId" to item.senderAccountId?.let(::simpleJsonString),
            "senderType" to item.senderType?.let(::simpleJsonString),
            "body" to simpleJsonString(item.body),
            "createdAt" to item.createdAt?.let(::simpleJsonString),
            "kind" to simpleJsonString(item.kind),
            "status" to simpleJsonString(item.status),
            "sendState" to simpleJsonString(item.sendState),
            "readState" to simpleJsonString(item.readState),
            "readAt" to item.readAt?.let(::simpleJsonString),
            "recalledAt" to item.recalledAt?.let(::simpleJsonString),
            "recalledByAccountId" to item.recalledByAccountId?.let(::simpleJsonString),
            "quote" to item.quote?.let(::serializeMessageQuote)?.let(::simpleJsonString),
            "mediaKey" to item.mediaKey?.let(::simpleJsonString),
            "mediaMimeType" to item.mediaMimeType?.let(::simpleJsonString),
            "mediaSignedUrl" to item.mediaSignedUrl?.let(::simpleJsonString),
            "localAttachmentPath" to item.localAttachmentPath?.let(::simpleJsonString),
            "fileName" to item.fileName?.let(::simpleJsonString),
            "durationMs" to item.durationMs?.toString(),
            "mediaSource" to item.mediaSource?.let(::simpleJsonString),
            "interactionType" to item.interactionType?.wireValue?.let(::simpleJsonString),
            "interactionSource" to item.interactionSource?.let(::simpleJsonString),
            "callSummary" to item.callSummary?.let(::serializeCallSummary)?.let(::simpleJsonString),
            "timelineCard" to item.timelineCard?.let(::serializeTimelineCard)?.let(::simpleJsonString),
            "originalAppendSequence" to item.originalAppendSequence?.toString(),
            "lastActivityAt" to item.lastActivityAt?.let(::simpleJsonString),
            "lastActivityActorAccountId" to item.lastActivityActorAccountId?.let(::simpleJsonString),
            "activitySequence" to item.activitySequence?.toString(),
            "stateVersion" to item.stateVersion?.toString(),
            "messageIdAliases" to item.messageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .distinct()
                .sorted()
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = "[", postfix = "]") { value -> simpleJsonString(value) },
            "clientMessageIdAliases" to item.clientMessageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .distinct()
                .sorted()
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = "[", postfix = "]") { value -> simpleJsonString(value) },
        )
    }

    /**
     * A blank requested id never matches. Both sides are trimmed, so stored items need not be
     * normalized first.
     */
    private fun ChatMessageItem.matchesMessageId(messageId: String): Boolean {
        val requested = messageId.trim().takeIf(String::isNotEmpty) ?: return false
        return this.messageId.trim() == requested ||
            messageIdAliases.any { alias -> alias.trim() == requested }
    }

    private fun ChatMessageItem.matchesClientMessageId(clientMessageId: String): Boolean {
        val requested = clientMessageId.trim().takeIf(String::isNotEmpty) ?: return false
        val current = this.clientMessageId?.trim().orEmpty()
        // && binds tighter than ||. A non-empty clientMessageId equal to the request matches, and
        // so does any alias equal to it.
        return current.isNotEmpty() && current == requested ||
            clientMessageIdAliases.any { alias -> alias.trim() == requested }
    }

}
