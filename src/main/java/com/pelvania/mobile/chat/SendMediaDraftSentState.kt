/*
 * Copies the committed thread id and items into the UI state and clears the error. Sending is set
 * by asking the model whether outgoing operations are still active.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftSentState(
  private val model: ChatViewModel,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
    latestState.copy(
      threadId = committedState.threadId,
      items = committedState.items,
      sending = model.hasActiveOutgoingOperations(),
      errorMessage = null,
    )
}
