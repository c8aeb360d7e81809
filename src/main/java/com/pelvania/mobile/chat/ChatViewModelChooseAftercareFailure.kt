/*
 * Reduces the latest chat state after an aftercare update fails, replacing the error with a
 * user-facing failure message.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

/** Reports an aftercare update failure and recomputes the sending flag. */
internal class ChatViewModelChooseAftercareFailure(
    private val error: Exception,
    private val viewModel: ChatViewModel,
) : (ChatUiState) -> ChatUiState {
    /**
     * Sending stays true only while the view model still reports other outgoing operations.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            sending = viewModel.hasActiveOutgoingOperations(),
            errorMessage = releaseUiFailureMessage(
                error,
                "当前无法更新余波状态，请稍后再试。",
            ),
        )
}
