/*
 * Records which space and thread were resolved, with a resolvedAt string.
 */
package com.pelvania.mobile.chat

data class ChatResolvedThread(
    val spaceId: String,
    val threadId: String,
    val resolvedAt: String,
)
