/*
 * Puts the draft back with a fixed notice when the pre-send check returns a status it cannot
 * recognize, and recomputes sending from the view model's active outgoing operations.
 */
package com.pelvania.mobile.chat

internal class SendTextUnrecognizedStateUpdate(
    private val draftText: String,
    private val viewModel: ChatViewModel,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            composerText = draftText,
            infoMessage = "发送前检查返回了无法识别的状态，请重新发送。",
            sending = viewModel.hasActiveOutgoingOperations(),
        )
    }
}
