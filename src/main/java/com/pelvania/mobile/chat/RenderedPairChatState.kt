/*
 * Pairs a thread id with a set of message ids, so repeated ids count only once.
 */
package com.pelvania.mobile.chat

internal data class RenderedPairChatState(
    val threadId: String,
    val messageIds: Set<String>,
)
