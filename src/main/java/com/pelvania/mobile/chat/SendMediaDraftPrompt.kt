/*
 * Builds the UI state when a media send produces a busy prompt. Thread id and items come from the
 * committed state, sending follows stillSending and any error is cleared. The prompt becomes
 * pendingBusyPrompt, and its busyStatus becomes partnerBusyStatus.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftPrompt(
  private val prompt: PendingBusyPrompt,
  private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
    latestState.copy(
      threadId = committedState.threadId,
      items = committedState.items,
      skillState = latestState.skillState.copy(
        partnerBusyStatus = prompt.busyStatus,
        pendingBusyPrompt = prompt,
      ),
      sending = stillSending,
      errorMessage = null,
    )
}
