/*
 * Publishes a text-send failure. The sending flag always comes from the caller. The draft and a
 * notice derived from the error are restored only when the displayed thread is still the one the
 * send targeted.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class SendTextFailureUpdate(
    private val currentThreadId: String?,
    private val draftText: String,
    private val stillSending: Boolean,
    private val error: Exception,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // A null currentThreadId never matches, so the composer is left as it is and infoMessage
        // is cleared.
        val isCurrentThread = latestState.threadId.trim() == currentThreadId
        return latestState.copy(
            composerText = if (isCurrentThread) draftText else latestState.composerText,
            sending = stillSending,
            infoMessage = if (isCurrentThread) {
                error.releaseUiFailureMessage("当前无法发送这条消息，请稍后再试。")
            } else {
                null
            },
        )
    }
}
