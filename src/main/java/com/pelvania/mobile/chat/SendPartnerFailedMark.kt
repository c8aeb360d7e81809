/*
 * Builds the thread state after a partner send fails. The repository first marks
 * provisionalClientMessageId as failed in the latest items for currentThreadId. It then runs
 * applyRealtime on those marked items with an empty incoming list.
 */
package com.pelvania.mobile.chat

internal class SendPartnerFailedMark(
    private val model: ChatViewModel,
    private val currentThreadId: String,
    private val provisionalClientMessageId: String,
) : (ChatUiState) -> ChatThreadState {
  override fun invoke(latestState: ChatUiState): ChatThreadState {
    val currentState = model.repository.markFailedMessage(
      currentThreadId,
      latestState.items,
      provisionalClientMessageId,
    )
    return model.repository.applyRealtime(
      currentThreadId,
      currentState.items,
      emptyList(),
    )
  }
}
