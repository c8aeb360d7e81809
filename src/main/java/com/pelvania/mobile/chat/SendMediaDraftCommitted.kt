/*
 * After a media draft send commits, copies the committed thread id and items into the latest UI
 * state, sets sending from stillSending and clears any error.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftCommitted(
  private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
    latestState.copy(
      threadId = committedState.threadId,
      items = committedState.items,
      sending = stillSending,
      errorMessage = null,
    )
}
