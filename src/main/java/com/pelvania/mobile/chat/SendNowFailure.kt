/*
 * After a send-now attempt fails, puts the busy prompt back with actionInFlight cleared, sets
 * sending from stillSending and shows the text built by releaseUiFailureMessage.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class SendNowFailure(
  private val prompt: PendingBusyPrompt,
  private val stillSending: Boolean,
  private val error: Exception,
) : (ChatUiState) -> ChatUiState {
  override fun invoke(latestState: ChatUiState): ChatUiState =
    latestState.copy(
      skillState = latestState.skillState.copy(
        pendingBusyPrompt = latestState.skillState.pendingBusyPrompt
          ?.takeIf { it.decisionId == prompt.decisionId }
          ?.copy(actionInFlight = null)
          ?: prompt.copy(actionInFlight = null),
      ),
      sending = stillSending,
      errorMessage = releaseUiFailureMessage(error, "当前无法发送这条消息，请稍后再试。"),
    )
}
