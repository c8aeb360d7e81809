/*
 * Clears actionInFlight on the pending busy prompt when its decisionId matches prompt's.
 */
package com.pelvania.mobile.chat

internal class SendNowPromptResolve(
  private val prompt: PendingBusyPrompt,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState): ChatUiState =
    latestState.copy(
      skillState = latestState.skillState.copy(
        pendingBusyPrompt = latestState.skillState.pendingBusyPrompt
          ?.takeIf { it.decisionId == prompt.decisionId }
          ?.copy(actionInFlight = null),
      ),
    )
}
