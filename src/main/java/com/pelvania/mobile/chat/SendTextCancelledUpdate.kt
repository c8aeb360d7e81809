/*
 * Puts the draft back in the composer after the pre-send check is cancelled, shows a fixed notice,
 * and recomputes sending from the view model's active operations.
 */
package com.pelvania.mobile.chat

internal class SendTextCancelledUpdate(
    private val draftText: String,
    private val viewModel: ChatViewModel,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            composerText = draftText,
            infoMessage = "发送前检查已取消，请重新发送。",
            sending = viewModel.hasActiveOutgoingOperations(),
        )
    }
}
