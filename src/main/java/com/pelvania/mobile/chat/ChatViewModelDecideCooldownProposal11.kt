/*
 * Handles a failed cooldown proposal decision. It recomputes sending from the model's active
 * outgoing operations and sets an error message through releaseUiFailureMessage with a fallback
 * text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage


internal class ChatViewModelDecideCooldownProposal11(
    private val error: Exception,
    private val model: ChatViewModel
) : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            sending = model.hasActiveOutgoingOperations(),
            errorMessage = releaseUiFailureMessage(
                error,
                "当前无法更新冷静状态，请稍后再试。"
            )
        )
    }
}
