/*
 * Asks the repository to mark the failed media message in the latest UI items. It uses the thread
 * id and client message id carried by the exception.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftFailedMark(
  private val model: ChatViewModel,
  private val error: ChatSendMediaException,
) : (ChatUiState) -> ChatThreadState {
  override fun invoke(latestState: ChatUiState): ChatThreadState =
    model.repository.markFailedMessage(
      error.state.threadId,
      latestState.items,
      error.clientMessageId,
    )
}
