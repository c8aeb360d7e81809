/*
 * One history page; without explicit values, nextCursor is null and hasMore false.
 */
package com.pelvania.mobile.chat

data class ChatHistoryPage(
    val items: List<ChatMessageItem>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
