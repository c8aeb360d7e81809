/*
 * Applies a failed rewrite request to chat state by returning the prompt to idle and setting
 * errorMessage from the exception, with a fixed fallback.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class ToneRewriteErrorUpdate(
    private val prompt: TonePreSendPrompt,
    private val error: Exception
) : (ChatUiState) -> ChatUiState {
    override fun invoke(current: ChatUiState): ChatUiState {
        // Ignore results for a prompt that is no longer waiting on this rewrite.
        if (current.tonePrompt?.intentId != prompt.intentId || current.tonePrompt?.actionInFlight != "rewrite") {
            return current
        }
        // The new prompt is built from the captured prompt, not from current.tonePrompt, so it
        // replaces the live prompt wholesale with the request-time fields.
        return current.copy(
            tonePrompt = prompt.copy(
                actionInFlight = null,
                loading = false
            ),
            errorMessage = error.releaseUiFailureMessage(
                "\u6682\u65f6\u65e0\u6cd5\u751f\u6210\u66f4\u67d4\u548c\u7684\u8bf4\u6cd5\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
            )
        )
    }
}
