/*
 * State reducer for a failed "send original" action; it always sets errorMessage from
 * releaseUiFailureMessage with a fixed fallback text. Only when the current prompt still has this
 * intentId and "send_original" in flight does it also restore the captured prompt with
 * actionInFlight cleared, so its actions can be used again.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class ChatViewModelSendToneOriginalLambda5(
    private val prompt: TonePreSendPrompt,
    private val error: Exception,
) : Function1<ChatUiState, ChatUiState> {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return if (
            latestState.tonePrompt?.intentId == prompt.intentId &&
            latestState.tonePrompt?.actionInFlight == "send_original"
        ) {
            latestState.copy(
                errorMessage = error.releaseUiFailureMessage(
                    "\u6682\u65f6\u65e0\u6cd5\u7ee7\u7eed\u53d1\u9001\u539f\u6587\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
                ),
                tonePrompt = prompt.copy(actionInFlight = null)
            )
        } else {
            latestState.copy(
                errorMessage = error.releaseUiFailureMessage(
                    "\u6682\u65f6\u65e0\u6cd5\u7ee7\u7eed\u53d1\u9001\u539f\u6587\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
                )
            )
        }
    }
}
