/*
 * Marks a partner send as timed out: committed thread id and items are adopted, the sending flag
 * is set, and a fixed timeout message is stored as the error.
 */
package com.pelvania.mobile.chat

internal class SendPartnerTimeoutUpdate(
    private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            sending = stillSending,
            errorMessage = "\u4e92\u52a8\u53d1\u9001\u8d85\u65f6\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
        )
}
