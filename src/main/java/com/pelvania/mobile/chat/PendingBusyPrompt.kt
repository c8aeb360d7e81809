/*
 * Bundles a draft and its ids with a busy prompt; actions default to buffer, edit and send_now,
 * with none in flight.
 */
package com.pelvania.mobile.chat

data class PendingBusyPrompt(
    val decisionId: String,
    val intentKind: String = "text",
    val clientMessageId: String,
    val draftText: String,
    val busyStatus: BusyStatusSummary?,
    val prompt: BusyPromptDescriptor,
    val allowedActions: Set<String> = setOf("buffer", "edit", "send_now"),
    val actionInFlight: String? = null,
)
