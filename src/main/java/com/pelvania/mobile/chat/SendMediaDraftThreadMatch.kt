/*
 * Only when the state's trimmed thread id equals currentThreadId does this mark sending and clear
 * info and error messages; otherwise the state is returned as is.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftThreadMatch(
  private val currentThreadId: String,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(state: ChatUiState): ChatUiState =
    if (state.threadId.trim() == currentThreadId) {
      state.copy(sending = true, infoMessage = null, errorMessage = null)
    } else {
      state
    }
}
