/*
 * Turns a native auth failure during a partner send into a UI state, adopting the committed
 * thread's id and items.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.releaseUiFailureMessage

internal class SendPartnerAuthErrorUpdate(
    private val stillSending: Boolean,
    private val error: NativeAuthApiException,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    /**
     * The error text comes from releaseUiFailureMessage, given the exception and a fixed fallback
     * string.
     */
    override fun invoke(latestState: ChatUiState, committedState: ChatThreadState): ChatUiState =
        latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            sending = stillSending,
            errorMessage = releaseUiFailureMessage(
                error,
                "\u5f53\u524d\u65e0\u6cd5\u53d1\u9001\u4e92\u52a8\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
            ),
        )
}
