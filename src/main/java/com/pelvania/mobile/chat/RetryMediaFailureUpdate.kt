/*
 * Merges the committed thread's id and items into the latest UI state after a media retry fails.
 * It keeps sending as given and sets errorMessage from the view model's failure message for the
 * error, with a fixed fallback text.
 */
package com.pelvania.mobile.chat

internal class RetryMediaFailureUpdate(
    private val stillSending: Boolean,
    private val viewModel: ChatViewModel,
    private val error: ChatSendMediaException
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(
        latest: ChatUiState,
        latestCommitted: ChatThreadState
    ): ChatUiState {
        return latest.copy(
            threadId = latestCommitted.threadId,
            items = latestCommitted.items,
            sending = stillSending,
            errorMessage = viewModel.releaseChatFailureMessage(
                error,
                "\u5f53\u524d\u65e0\u6cd5\u91cd\u53d1\u8fd9\u4efd\u9644\u4ef6\uff0c\u5b83\u4ecd\u4fdd\u5b58\u5728\u8fd9\u53f0\u8bbe\u5907\u4e0a\u3002"
            )
        )
    }
}
