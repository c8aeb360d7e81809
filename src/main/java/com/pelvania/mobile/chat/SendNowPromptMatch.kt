/*
 * Puts prompt in place and clears the error only while the pending busy prompt still equals
 * currentPrompt by value. If the prompt has changed or been cleared, the state is returned
 * untouched.
 */
package com.pelvania.mobile.chat

internal class SendNowPromptMatch(
  private val currentPrompt: PendingBusyPrompt,
  private val prompt: PendingBusyPrompt,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(state: ChatUiState): ChatUiState =
    if (state.skillState.pendingBusyPrompt == currentPrompt) {
      state.copy(
        skillState = state.skillState.copy(pendingBusyPrompt = prompt),
        errorMessage = null,
      )
    } else {
      state
    }
}
