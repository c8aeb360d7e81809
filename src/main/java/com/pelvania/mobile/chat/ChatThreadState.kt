/*
 * Holds one thread's loaded message items plus an optional paging cursor.
 */
package com.pelvania.mobile.chat

data class ChatThreadState(
    val threadId: String,
    val items: List<ChatMessageItem>,
    val nextCursor: String? = null,
)
