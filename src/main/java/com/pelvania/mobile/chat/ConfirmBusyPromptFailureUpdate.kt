/*
 * Applied when confirming a busy prompt fails: it releases the in-flight action on the pending
 * busy prompt and sets errorMessage from the exception via releaseUiFailureMessage with a fixed
 * string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class ConfirmBusyPromptFailureUpdate(
    private val error: Exception,
    private val confirmedPrompt: PendingBusyPrompt
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val currentPrompt = latestState.skillState.pendingBusyPrompt
        // The in-flight action is reset only while the pending prompt keeps the confirmed
        // decisionId; if it was removed or has another decisionId, nextPrompt is null and
        // pendingBusyPrompt becomes null.
        val nextPrompt = currentPrompt?.takeIf { it.decisionId == confirmedPrompt.decisionId }
            ?.copy(actionInFlight = null)
        return latestState.copy(
            skillState = latestState.skillState.copy(pendingBusyPrompt = nextPrompt),
            errorMessage = error.releaseUiFailureMessage(
                "\u5f53\u524d\u65e0\u6cd5\u6682\u5b58\u8fd9\u6761\u6d88\u606f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
            )
        )
    }
}
