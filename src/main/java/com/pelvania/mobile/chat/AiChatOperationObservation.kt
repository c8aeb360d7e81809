/*
 * Immutable record of one chat operation's state, its source message and retryability.
 */
package com.pelvania.mobile.chat

internal data class AiChatOperationObservation(
    val operationRef: String,
    val sourceMessageId: String,
    val state: String,
    val retryable: Boolean,
    val responseMessageId: String? = null,
    val updatedAt: String
)
