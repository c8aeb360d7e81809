/*
 * Rebuilds the chat UI state after a text send fails, taking the thread id and items from the
 * committed thread and setting sending from the given flag.
 */
package com.pelvania.mobile.chat

internal class SendTextFailureStateUpdate(
    private val stillSending: Boolean,
    private val viewModel: ChatViewModel,
    private val error: ChatSendTextException
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * The info message comes from viewModel.releaseChatFailureMessage, given the error and a fixed
     * fallback text saying the draft is kept on this device.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            sending = stillSending,
            infoMessage = viewModel.releaseChatFailureMessage(
                error,
                "当前无法发送这条消息，草稿已经保存在这台设备上。"
            )
        )
}
