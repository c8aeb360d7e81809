/*
 * Applied when confirming a tone rewrite fails; each of the three paths sets errorMessage from the
 * exception with the same fixed string, and only the last one also changes tonePrompt.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class ConfirmToneRewriteFailureUpdate(
    private val prompt: TonePreSendPrompt,
    private val error: Exception
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // With no tone prompt, or one for another intentId, only the error is set.
        val latestPrompt = latestState.tonePrompt?.takeIf { it.intentId == prompt.intentId }
            ?: return latestState.copy(
                errorMessage = error.releaseUiFailureMessage(
                    "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u8fd9\u6761\u6d88\u606f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
                )
            )
        // A matching prompt that is no longer marked confirm_rewrite is left untouched.
        if (latestPrompt.actionInFlight != "confirm_rewrite") {
            return latestState.copy(
                errorMessage = error.releaseUiFailureMessage(
                    "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u8fd9\u6761\u6d88\u606f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
                )
            )
        }
        // Puts back the prompt captured when the job began, not the latest copy, with
        // actionInFlight cleared.
        return latestState.copy(
            tonePrompt = prompt.copy(actionInFlight = null),
            errorMessage = error.releaseUiFailureMessage(
                "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u8fd9\u6761\u6d88\u606f\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
            )
        )
    }
}
