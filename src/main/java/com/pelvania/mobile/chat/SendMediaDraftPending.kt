/*
 * Runs with the pending thread state. It records requestId as the model's active media send client
 * message id, then commits the pending state through SendMediaDraftSentState.
 */
package com.pelvania.mobile.chat

internal class SendMediaDraftPending(
  private val model: ChatViewModel,
  private val requestId: String,
) : (ChatThreadState) -> Unit {
  override fun invoke(pendingState: ChatThreadState) {
    model.activeMediaSendClientMessageId = requestId
    model.commitActiveThreadCandidate(pendingState, SendMediaDraftSentState(model))
  }
}
