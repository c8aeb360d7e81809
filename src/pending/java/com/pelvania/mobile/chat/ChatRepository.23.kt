package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal const val PRIVATE_SAVED_CONTENT_MAX_MESSAGES = 100

/**
 * Ids are compared only when both are non-blank after trimming; otherwise a pending or failed
 * message counts as own and any other state does not.
 */
fun ChatMessageItem.isOwnMessage(currentAccountId: String?): Boolean {
    val targetAccountId = currentAccountId?.trim().orEmpty()
    val msgSender = senderAccountId?.trim().orEmpty()
    if (targetAccountId.isNotEmpty() && msgSender.isNotEmpty()) {
        return msgSender == targetAccountId
    }
    return sendState == "pending" || sendState == "failed"
}

fun pelvaniaContractChatOperationId(
    card: ChatTimelineCard,
    action: String?,
): String? {
    // Example: " Contract-Accept Invitation" becomes "contract_accept_invitation". A null or
    // unknown action falls back to cardId.
    val normalizedAction = action?.trim()?.lowercase()?.replace('-', '_')?.replace(' ', '_')
    // Termination actions use the task id when no termination request id exists; card packs try
    // task, then invitation, then card id.
    return when (normalizedAction) {
        "contract_accept_invitation",
        "contract_open_invitation",
        "contract_reject_invitation",
        -> card.contractInvitationId

        "contract_request_termination",
        "contract_confirm_termination",
        "contract_cancel_termination",
        "contract_open_termination",
        -> card.contractTerminationRequestId ?: card.contractTaskId

        "contract_view_duo_task" -> card.contractTaskId
        "contract_view_card_pack" -> card.contractTaskId ?: card.contractInvitationId ?: card.cardId
        else -> card.cardId
    }
}

internal fun privateSavedContentCreatePath(saveAsNote: Boolean): String =
    if (saveAsNote) "/chat-note-creation-operations" else "/chat-collections"

internal fun buildCreatePrivateSavedContentBody(
    threadId: String,
    selectedMessageIds: List<String>,
): String {
    val normalizedThreadId = threadId.trim()
    if (normalizedThreadId.isEmpty()) {
        throw IllegalArgumentException("Source conversation id is required.")
    }
    // A blank id throws instead of being dropped, so the checks below count every selected entry.
    val normalizedMessageIds = selectedMessageIds.map { messageId ->
        messageId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Selected message id is required.")
    }
    require(normalizedMessageIds.isNotEmpty()) { "At least one selected message id is required." }
    require(normalizedMessageIds.size <= PRIVATE_SAVED_CONTENT_MAX_MESSAGES) {
        "No more than $PRIVATE_SAVED_CONTENT_MAX_MESSAGES messages can be saved at once."
    }
    // Duplicates are checked after trimming, so " m1" and "m1" clash.
    require(normalizedMessageIds.distinct().size == normalizedMessageIds.size) {
        "Selected message ids must be unique."
    }
    // One id is sent as a single anchor; two to 100 go as a JSON array of ids.
    val selection = if (normalizedMessageIds.size == 1) {
        simpleJsonObject(
            "mode" to simpleJsonString("single_anchor"),
            "anchorMessageId" to simpleJsonString(normalizedMessageIds.single()),
        )
    } else {
        simpleJsonObject(
            "mode" to simpleJsonString("multi_select"),
            "selectedMessageIds" to normalizedMessageIds.joinToString(prefix = "[", postfix = "]", transform = ::simpleJsonString),
        )
    }
    return simpleJsonObject(
        "sourceType" to simpleJsonString("message_thread"),
        "sourceConversationId" to simpleJsonString(normalizedThreadId),
        "selection" to selection,
    )
}

internal fun parsePrivateSavedContentSaveReceipt(rawJson: String): PrivateSavedContentSaveReceipt {
    val root = SimpleJsonObject.parse(rawJson)
    val collectionId = root.obj("collection")?.requiredString("collectionId")
    val operationId = root.obj("operation")?.requiredString("operationId")
    // Exactly one of collection or operation must be present; both or neither is rejected.
    require((operationId == null) != (collectionId == null)) {
        "Core API must return exactly one private saved content payload."
    }
    require(root.has("replayed")) { "Core API did not return replay status." }
    return PrivateSavedContentSaveReceipt(
        collectionId,
        operationId,
        root.boolean("replayed", false),
        false,
    )
}

/**
 * The client id is preferred over messageId; blank values count as absent, so the result is null
 * only when both are blank.
 */
internal fun chatMessageStableKey(item: ChatMessageItem): String? =
    item.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
        ?: item.messageId.trim().takeIf { it.isNotEmpty() }

/** Only sent messages with a stable key can be removed from this device's view. */
fun canDeleteMessageLocally(item: ChatMessageItem): Boolean =
    item.sendState == "sent" && chatMessageStableKey(item) != null

/** Unknown kinds without a timeline card or call summary stay unsupported. */
fun canSaveMessageAsPrivateContent(item: ChatMessageItem): Boolean {
    // Kind is matched after trimming and lowercasing; a timeline card or call summary makes any
    // kind supported.
    val supportedKind = item.kind.trim().lowercase() in setOf(
        "text",
        "image",
        "voice",
        "voice-note",
        "video",
        "file",
        "static-card",
        "system-card",
        "coupon-message",
        "decision-wheel-card",
        "today-topic-card",
        "tacit-quiz-card",
        "paired-interaction-result",
        "emotion-ping",
        "call",
        "call-summary",
    ) || item.timelineCard != null || item.callSummary != null
    return item.sendState == "sent" &&
        item.status == "active" &&
        item.recalledAt == null &&
        item.messageId.trim().isNotEmpty() &&
        supportedKind
}

/**
 * An empty list is rejected here, though all() alone would return true for it.
 */
internal fun canSaveMessagesAsPrivateContent(items: List<ChatMessageItem>): Boolean =
    items.isNotEmpty() && items.all(::canSaveMessageAsPrivateContent)

private fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("ChatRepository missing dependency for $methodName")
