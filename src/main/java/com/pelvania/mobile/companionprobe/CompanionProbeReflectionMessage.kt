/*
 * Immutable record of one reflection message: ids for its space, conversation, thread and source,
 * a role and kind, text that may be null, and createdAt kept as an unparsed string.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionMessage(
    val id: String,
    val spaceId: String,
    val conversationId: String,
    val channel: String,
    val messageThreadId: String,
    val messageId: String,
    val messageRole: CompanionProbeMessageRole,
    val messageKind: CompanionProbeMessageKind,
    val sourceKind: String,
    val sourceId: String,
    val text: String?,
    val createdAt: String,
)
