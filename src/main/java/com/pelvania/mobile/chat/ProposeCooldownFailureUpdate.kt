/*
 * Reducer that turns a failed cooldown request into an error message, using the fixed text as the
 * fallback for releaseUiFailureMessage.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class ProposeCooldownFailureUpdate(
    private val error: Exception,
    private val viewModel: ChatViewModel,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val message = releaseUiFailureMessage(error, "当前无法更新冷静状态，请稍后再试。")
        // sending is recomputed from the view model rather than forced to false, because other
        // outgoing operations may still be running.
        return latestState.copy(
            sending = viewModel.hasActiveOutgoingOperations(),
            errorMessage = message,
        )
    }
}
