/*
 * Immutable quoted-message reference: only messageId is required, status defaults to "active", and
 * the other fields default to null.
 */
package com.pelvania.mobile.chat

data class ChatMessageQuote(
    val messageId: String,
    val senderAccountId: String? = null,
    val kind: String? = null,
    val status: String = "active",
    val textPreview: String? = null,
    val mediaKind: String? = null,
    val createdAt: String? = null,
)
