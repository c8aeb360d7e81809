/*
 * Builds the UI state after a media draft send fails with a chat send error. Thread id and items
 * come from the committed thread state, and sending follows stillSending. The error text comes
 * from the model's releaseChatFailureMessage.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftChatFailure(
  private val stillSending: Boolean,
  private val model: ChatViewModel,
  private val error: ChatSendMediaException,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
    latestState.copy(
      threadId = committedState.threadId,
      items = committedState.items,
      sending = stillSending,
      errorMessage = model.releaseChatFailureMessage(
        error,
        "当前无法发送这份附件，它仍保存在这台设备上。",
      ),
    )
}
