/*
 * Applies a committed send-now result. Thread id and items come from the committed state, the
 * pending busy prompt is cleared, sending follows stillSending and any error is removed.
 */
package com.pelvania.mobile.chat

internal class SendNowCommitted(
  private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
    latestState.copy(
      threadId = committedState.threadId,
      items = committedState.items,
      skillState = latestState.skillState.copy(pendingBusyPrompt = null),
      sending = stillSending,
      errorMessage = null,
    )
}
