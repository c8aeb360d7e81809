/*
 * Parses decision wheel animation pointers from JSON and decides whether one may play in the chat
 * currently on screen. The direct parser throws on any violation, while the socket parser unwraps
 * an envelope and returns null on any failure. Authorization re-trims and rechecks the pointer
 * against the active space, thread and account, then cross-checks the matching chat message and
 * its decision wheel card. UI keys built by joining trimmed ids with colons identify each
 * animation.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.json.SimpleJsonObject
import java.time.Instant

data class DecisionWheelAnimationAuthorization(
    val pointer: DecisionWheelAnimationPointer,
    val endpointId: String
) {
    /**
     * Recomputed from the pointer on every access. endpointId plays no part in the key.
     */
    val uiKey: String
        get() = decisionWheelAnimationUiKey(pointer)
}

/**
 * Fails through require with IllegalArgumentException, or through Instant.parse for a bad sentAt.
 */
internal fun parseDecisionWheelAnimationPointer(rawJson: String): DecisionWheelAnimationPointer {
    val json = SimpleJsonObject.parse(rawJson)
    requireDecisionWheelExactKeys(
        json,
        setOf("spaceId", "threadId", "messageId", "selectedAccountId", "targetAccountIds", "playback", "sentAt"),
    )
    val targetAccountIds = json.requiredStringList("targetAccountIds")
    // For example, ["a","a"] is rejected because it has only one distinct value. This check runs
    // on the raw strings, before they are trimmed.
    require(targetAccountIds.size == 2 && targetAccountIds.distinct().size == 2) {
        "Decision wheel animation target account pair must contain exactly two accounts."
    }
    val playback = json.requiredString("playback")
    require(playback == "live_insert_only") {
        "Decision wheel animation playback must be live_insert_only."
    }
    // Each identifier is trimmed and validated as it is read, so the pointer stores trimmed
    // values.
    val pointer = DecisionWheelAnimationPointer(
        spaceId = json.requiredString("spaceId").requireWheelIdentifier(),
        threadId = json.requiredString("threadId").requireWheelIdentifier(),
        messageId = json.requiredString("messageId").requireWheelIdentifier(),
        selectedAccountId = json.requiredString("selectedAccountId").requireWheelIdentifier(),
        targetAccountIds = targetAccountIds.map { it.requireWheelIdentifier() },
        playback = playback,
        sentAt = json.requiredString("sentAt").requireWheelDateTime(),
    )
    require(pointer.targetAccountIds.contains(pointer.selectedAccountId)) {
        "Decision wheel animation selection must belong to the account pair."
    }
    return pointer
}

/**
 * The topic match ignores case. A missing payload object, or any parse error, returns null instead
 * of throwing. The payload is serialized again and passed through the strict parser, so the same
 * rules apply to it.
 */
internal fun parseDecisionWheelAnimationSocketPointer(rawJson: String): DecisionWheelAnimationPointer? {
    val json = runCatching { SimpleJsonObject.parse(rawJson) }.getOrNull() ?: return null
    if (!json.string("topic").equals("decision_wheel.animation_ready", ignoreCase = true)) return null
    val payload = json.obj("payload") ?: return null
    return runCatching { parseDecisionWheelAnimationPointer(payload.toJsonString()) }.getOrNull()
}

/**
 * For example, thread "t1", message "m9" and selected account "u2" give "t1:m9:u2".
 */
internal fun decisionWheelAnimationUiKey(pointer: DecisionWheelAnimationPointer): String =
    listOf(
        pointer.threadId.trim(),
        pointer.messageId.trim(),
        pointer.selectedAccountId.trim(),
    ).joinToString(":")

/**
 * Produces a two-part key such as "t1:c5", unlike the three-part key built from a pointer.
 */
internal fun decisionWheelLocalAnimationUiKey(threadId: String, clientMessageId: String): String =
    listOf(threadId.trim(), clientMessageId.trim()).joinToString(":")

internal fun authorizeDecisionWheelAnimation(
    pointer: DecisionWheelAnimationPointer,
    currentItems: List<ChatMessageItem>,
    currentSpaceId: String,
    currentThreadId: String,
    currentAccountId: String?,
    endpointId: String,
): DecisionWheelAnimationAuthorization? {
    // All values are trimmed before comparison, and a null account becomes empty, which fails the
    // check below.
    val activeSpaceId = currentSpaceId.trim()
    val activeThreadId = currentThreadId.trim()
    val activeAccountId = currentAccountId.orEmpty().trim()
    val activeEndpointId = endpointId.trim()
    val pointerThreadId = pointer.threadId.trim()
    val pointerSpaceId = pointer.spaceId.trim()
    val messageId = pointer.messageId.trim()
    val selectedAccountId = pointer.selectedAccountId.trim()
    val targetAccounts = pointer.targetAccountIds.map { it.trim() }
    // These checks also hold for pointers that were not built by the parser. The viewer must be
    // one of the two target accounts.
    if (
        activeThreadId.isEmpty() ||
        activeSpaceId.isEmpty() ||
        activeAccountId.isEmpty() ||
        activeEndpointId.isEmpty() ||
        pointerSpaceId.isEmpty() ||
        pointerThreadId.isEmpty() ||
        messageId.isEmpty() ||
        selectedAccountId.isEmpty() ||
        pointer.playback != "live_insert_only" ||
        targetAccounts.size != 2 ||
        targetAccounts.any { it.isEmpty() } ||
        targetAccounts.toSet().size != 2 ||
        !targetAccounts.contains(activeAccountId) ||
        pointerSpaceId != activeSpaceId ||
        pointerThreadId != activeThreadId
    ) return null

    val message = currentItems.firstOrNull {
        it.threadId.trim() == activeThreadId && it.messageId.trim() == messageId
    } ?: return null
    // sentAt is compared as text, so the same instant written in another format does not match.
    if (
        message.sendState != "sent" ||
        message.status != "active" ||
        message.recalledAt != null ||
        message.createdAt?.trim() != pointer.sentAt.trim()
    ) return null
    val card = message.timelineCard
        ?.takeIf { it.type == ChatTimelineCardType.DECISION_WHEEL }
        ?: return null
    // Participants with a null accountId are dropped, so fewer than two remaining fails the size
    // check.
    val participantAccountIds = card.decisionWheelParticipants.mapNotNull { it.accountId?.trim() }
    // decisionWheelRecallAllowed must be exactly false, so null fails.
    if (
        participantAccountIds.size != 2 ||
        participantAccountIds.toSet().size != 2 ||
        participantAccountIds.toSet() != targetAccounts.toSet() ||
        card.spaceId?.trim() != activeSpaceId ||
        card.decisionWheelResultAccountId?.trim() != selectedAccountId ||
        card.decisionWheelAnimationPlayback != "live_insert_only" ||
        card.decisionWheelRecallAllowed != false
    ) return null
    // Stores the trimmed endpoint id.
    return DecisionWheelAnimationAuthorization(pointer, activeEndpointId)
}

private fun String.requireWheelIdentifier(): String {
    val value = trim()
    // "ab c" fails because of the inner space, and a 129-character value fails on length.
    require(value.isNotEmpty() && value.length <= 128 && value.none { it.isWhitespace() }) {
        "Decision wheel identifier is invalid."
    }
    return value
}

private fun requireDecisionWheelExactKeys(json: SimpleJsonObject, required: Set<String>) {
    required.forEach { key -> require(json.has(key)) { "Decision wheel animation field is missing." } }
    // The keys must equal the required set exactly, so an extra field fails even when every
    // required key is present.
    require(json.keys() == required) { "Decision wheel animation contains an unknown field." }
}

private fun String.requireWheelDateTime(): String {
    val value = trim()
    require(value.isNotEmpty()) { "Decision wheel date-time is required." }
    // The parsed value is discarded. Only the trimmed text is returned, not a normalized form.
    Instant.parse(value)
    return value
}
