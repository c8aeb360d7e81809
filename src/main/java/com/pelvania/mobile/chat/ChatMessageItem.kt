/*
 * Holds one chat message in a thread: its identity, text, delivery, read and recall state, media
 * and attachment details, interaction, call summary, timeline card and ordering counters. Equality
 * and hashing are written by hand and cover every constructor property except the two alias sets.
 * As a result, items that differ only in aliases compare equal and share a hash in sets and maps.
 * The data class's generated copy, toString and component functions still include the aliases.
 */
package com.pelvania.mobile.chat

/**
 * Only threadId, messageId, clientMessageId and body must be passed, and clientMessageId must be
 * passed even when it is null. With the defaults, such an item is an active, sent, unread text
 * message.
 */
data class ChatMessageItem(
    val threadId: String,
    val messageId: String,
    val clientMessageId: String?,
    val senderAccountId: String? = null,
    val senderType: String? = null,
    val body: String,
    val createdAt: String? = null,
    val kind: String = "text",
    val status: String = "active",
    val sendState: String = "sent",
    val readState: String = "unread",
    val readAt: String? = null,
    val recalledAt: String? = null,
    val recalledByAccountId: String? = null,
    val quote: ChatMessageQuote? = null,
    val mediaKey: String? = null,
    val mediaMimeType: String? = null,
    val mediaSignedUrl: String? = null,
    val localAttachmentPath: String? = null,
    val fileName: String? = null,
    val durationMs: Int? = null,
    val mediaSource: String? = null,
    val interactionType: PairChatInteractionType? = null,
    val interactionSource: String? = null,
    val callSummary: ChatCallSummary? = null,
    val timelineCard: ChatTimelineCard? = null,
    val originalAppendSequence: Long? = null,
    val lastActivityAt: String? = null,
    val lastActivityActorAccountId: String? = null,
    val activitySequence: Long? = null,
    val stateVersion: Long? = null,
    val messageIdAliases: Set<String> = emptySet(),
    val clientMessageIdAliases: Set<String> = emptySet(),
) {
    // The alias sets are left out of equality and hashing.
    override fun equals(other: Any?): Boolean {
        // Same instance shortcut, which skips more than thirty field comparisons.
        if (this === other) return true
        // A null argument fails this type check too, so equals returns false for null without a
        // separate test.
        if (other !is ChatMessageItem) return false
        // Kotlin's == treats two nulls as equal and otherwise calls equals, so the nested quote,
        // call summary and timeline card are compared by their own equality.
        return threadId == other.threadId &&
            messageId == other.messageId &&
            clientMessageId == other.clientMessageId &&
            senderAccountId == other.senderAccountId &&
            senderType == other.senderType &&
            body == other.body &&
            createdAt == other.createdAt &&
            kind == other.kind &&
            status == other.status &&
            sendState == other.sendState &&
            readState == other.readState &&
            readAt == other.readAt &&
            recalledAt == other.recalledAt &&
            recalledByAccountId == other.recalledByAccountId &&
            quote == other.quote &&
            mediaKey == other.mediaKey &&
            mediaMimeType == other.mediaMimeType &&
            mediaSignedUrl == other.mediaSignedUrl &&
            localAttachmentPath == other.localAttachmentPath &&
            fileName == other.fileName &&
            durationMs == other.durationMs &&
            mediaSource == other.mediaSource &&
            interactionType == other.interactionType &&
            interactionSource == other.interactionSource &&
            callSummary == other.callSummary &&
            timelineCard == other.timelineCard &&
            originalAppendSequence == other.originalAppendSequence &&
            lastActivityAt == other.lastActivityAt &&
            lastActivityActorAccountId == other.lastActivityActorAccountId &&
            activitySequence == other.activitySequence &&
            stateVersion == other.stateVersion
    }

    /**
     * The hash covers exactly the fields that equals compares, so equal items always hash alike. A
     * property added to one of the two methods must also be added to the other.
     */
    override fun hashCode(): Int {
        // Hashes are combined in the same order as the equality checks, each time multiplying the
        // running value by 31 before adding the next field.
        var result = threadId.hashCode()
        // Worked example: if threadId hashes to 1 and messageId hashes to 2, the result here is 1
        // * 31 + 2 = 33. Int arithmetic wraps on overflow, which is harmless for hashing.
        result = result * 31 + messageId.hashCode()
        // A null field contributes 0, so a null and an empty string can hash differently.
        result = result * 31 + (clientMessageId?.hashCode() ?: 0)
        result = result * 31 + (senderAccountId?.hashCode() ?: 0)
        result = result * 31 + (senderType?.hashCode() ?: 0)
        result = result * 31 + body.hashCode()
        result = result * 31 + (createdAt?.hashCode() ?: 0)
        result = result * 31 + kind.hashCode()
        result = result * 31 + status.hashCode()
        result = result * 31 + sendState.hashCode()
        result = result * 31 + readState.hashCode()
        result = result * 31 + (readAt?.hashCode() ?: 0)
        result = result * 31 + (recalledAt?.hashCode() ?: 0)
        result = result * 31 + (recalledByAccountId?.hashCode() ?: 0)
        result = result * 31 + (quote?.hashCode() ?: 0)
        result = result * 31 + (mediaKey?.hashCode() ?: 0)
        result = result * 31 + (mediaMimeType?.hashCode() ?: 0)
        result = result * 31 + (mediaSignedUrl?.hashCode() ?: 0)
        result = result * 31 + (localAttachmentPath?.hashCode() ?: 0)
        result = result * 31 + (fileName?.hashCode() ?: 0)
        // durationMs is added as its raw value, which matches Int.hashCode, with 0 used when it is
        // absent.
        result = result * 31 + (durationMs ?: 0)
        result = result * 31 + (mediaSource?.hashCode() ?: 0)
        result = result * 31 + (interactionType?.hashCode() ?: 0)
        result = result * 31 + (interactionSource?.hashCode() ?: 0)
        result = result * 31 + (callSummary?.hashCode() ?: 0)
        result = result * 31 + (timelineCard?.hashCode() ?: 0)
        result = result * 31 + (originalAppendSequence?.hashCode() ?: 0)
        result = result * 31 + (lastActivityAt?.hashCode() ?: 0)
        result = result * 31 + (lastActivityActorAccountId?.hashCode() ?: 0)
        result = result * 31 + (activitySequence?.hashCode() ?: 0)
        result = result * 31 + (stateVersion?.hashCode() ?: 0)
        // Two items that differ only in messageIdAliases or clientMessageIdAliases return the same
        // value here.
        return result
    }
}
