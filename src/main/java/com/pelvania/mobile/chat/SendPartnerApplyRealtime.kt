/*
 * Builds the thread state after a partner send. The latest items first pass through the model's
 * withoutPendingPartnerInteraction for provisionalClientMessageId. The repository's applyRealtime
 * then combines those items with resolvedIncoming for currentThreadId.
 */
package com.pelvania.mobile.chat

internal class SendPartnerApplyRealtime(
    private val model: ChatViewModel,
    private val currentThreadId: String,
    private val provisionalClientMessageId: String,
    private val resolvedIncoming: List<ChatMessageItem>,
) : (ChatUiState) -> ChatThreadState {
  override fun invoke(latestState: ChatUiState): ChatThreadState {
    return model.repository.applyRealtime(
      currentThreadId,
      model.withoutPendingPartnerInteraction(
        items = latestState.items,
        clientMessageId = provisionalClientMessageId,
      ),
      resolvedIncoming,
    )
  }
}
