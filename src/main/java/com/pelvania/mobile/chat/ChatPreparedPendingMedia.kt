/*
 * Bundles an updated thread state with the client message id and the pending item created for it.
 */
package com.pelvania.mobile.chat

data class ChatPreparedPendingMedia(
  val state: ChatThreadState,
  val clientMessageId: String,
  val pendingItem: ChatMessageItem
)
