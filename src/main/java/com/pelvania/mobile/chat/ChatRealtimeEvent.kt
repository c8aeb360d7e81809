/*
 * Holds one realtime chat event as an immutable value: only the four identifiers are required, and
 * every other field is optional, so one shape can carry events that fill in only some of them.
 */
package com.pelvania.mobile.chat

/**
 * Because this is a data class, events with equal fields compare equal and copy() can change
 * single fields. Omitted fields default to null, except receipts, which defaults to an empty list
 * so callers can iterate it without a null check.
 */
data class ChatRealtimeEvent(
    val eventId: String,
    val topic: String,
    val aggregateId: String,
    val threadId: String,
    val messageId: String? = null,
    val clientMessageId: String? = null,
    val senderAccountId: String? = null,
    val senderType: String? = null,
    val text: String? = null,
    val preview: String? = null,
    val kind: String? = null,
    val createdAt: String? = null,
    val mediaKey: String? = null,
    val mediaMimeType: String? = null,
    val mediaSignedUrl: String? = null,
    val durationMs: Int? = null,
    val mediaSource: String? = null,
    val recalledAt: String? = null,
    val recalledByAccountId: String? = null,
    val readState: String? = null,
    val readAt: String? = null,
    val receipts: List<ChatReadReceipt> = emptyList(),
    val interactionType: PairChatInteractionType? = null,
    val interactionSource: String? = null,
    val callSummary: ChatCallSummary? = null,
    val timelineCard: ChatTimelineCard? = null,
    val decisionWheelAnimationPointer: DecisionWheelAnimationPointer? = null,
    val originalAppendSequence: Long? = null,
    val lastActivityAt: String? = null,
    val lastActivityActorAccountId: String? = null,
    val activitySequence: Long? = null,
    val stateVersion: Long? = null,
)
