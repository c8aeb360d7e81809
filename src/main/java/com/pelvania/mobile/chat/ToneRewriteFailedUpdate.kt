/*
 * Records a rewrite the server reported as failed. The prompt stays open, with no candidate and a
 * fixed error message, so other allowed actions remain possible.
 */
package com.pelvania.mobile.chat

internal class ToneRewriteFailedUpdate(
    private val prompt: TonePreSendPrompt,
    private val response: TonePreSendResponse
) : (ChatUiState) -> ChatUiState {
    override fun invoke(current: ChatUiState): ChatUiState {
        // Ignore results for a prompt that is no longer waiting on this rewrite.
        if (current.tonePrompt?.intentId != prompt.intentId || current.tonePrompt?.actionInFlight != "rewrite") {
            return current
        }
        // candidateText is cleared and rewriteFailed is set. deadlineAt and allowedActions come
        // from the response intent, and toSet drops duplicate actions.
        return current.copy(
            tonePrompt = prompt.copy(
                candidateText = null,
                actionInFlight = null,
                loading = false,
                rewriteFailed = true,
                deadlineAt = response.intent.deadlineAt,
                allowedActions = response.intent.allowedActions.toSet()
            ),
            errorMessage = "\u6682\u65f6\u6ca1\u80fd\u751f\u6210\u66f4\u67d4\u548c\u7684\u8bf4\u6cd5\uff0c\u4f60\u53ef\u4ee5\u53d1\u9001\u539f\u6587\u6216\u53d6\u6d88\u3002"
        )
    }
}
