/*
 * Reduces chat state after a failed cooldown update: it sets an error message from the exception,
 * with a fixed fallback, and recomputes the sending flag.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class UpdateCooldownReadyStateFailure(
    private val error: Exception,
    private val viewModel: ChatViewModel
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Sending stays true while the view model still reports active outgoing operations,
        // instead of being cleared outright.
        val sendingOperation = viewModel.hasActiveOutgoingOperations()
        return latestState.copy(
            sending = sendingOperation,
            errorMessage = releaseUiFailureMessage(
                error,
                "当前无法更新冷静状态，请稍后再试。"
            )
        )
    }
}
