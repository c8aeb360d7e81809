/*
 * Builds the UI state for a failed pre-send check, putting the draft text back into the composer
 * and setting sending from the given flag.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class SendTextToneResponseUpdate(
    private val draftText: String,
    private val stillSending: Boolean,
    private val error: Exception
) : (ChatUiState) -> ChatUiState {
    /**
     * releaseUiFailureMessage gets the error plus a fallback asking the user to retry later.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            composerText = draftText,
            sending = stillSending,
            infoMessage = releaseUiFailureMessage(
                error,
                "发送前检查暂时失败，请稍后重试。"
            )
        )
}
