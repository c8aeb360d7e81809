/*
 * Signals that a partner-busy decision is required, carrying the thread state, decision, client
 * message id and draft text; the message falls back to a fixed text when the cause has none.
 */
package com.pelvania.mobile.chat

class ChatBusyDecisionRequiredException(
    val state: ChatThreadState,
    val decision: BusySendDecision,
    val clientMessageId: String,
    val draftText: String,
    cause: Throwable,
) : IllegalStateException(cause.message ?: "Partner busy decision is required.", cause)
