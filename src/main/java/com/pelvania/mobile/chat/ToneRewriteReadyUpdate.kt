/*
 * Stores a ready rewrite candidate on the prompt, but only if the same intent still has a rewrite
 * in flight.
 */
package com.pelvania.mobile.chat

internal class ToneRewriteReadyUpdate(
    private val prompt: TonePreSendPrompt,
    private val candidate: String,
    private val response: TonePreSendResponse
) : (ChatUiState) -> ChatUiState {
    override fun invoke(current: ChatUiState): ChatUiState {
        // Ignore results for a prompt that is no longer waiting on this rewrite.
        if (current.tonePrompt?.intentId != prompt.intentId || current.tonePrompt?.actionInFlight != "rewrite") {
            return current
        }
        // rewriteFailed is reset to false so an earlier failed attempt on this prompt stops
        // showing. errorMessage is cleared, and the deadline and action set are refreshed from the
        // response.
        return current.copy(
            tonePrompt = prompt.copy(
                candidateText = candidate,
                actionInFlight = null,
                loading = false,
                rewriteFailed = false,
                deadlineAt = response.intent.deadlineAt,
                allowedActions = response.intent.allowedActions.toSet()
            ),
            errorMessage = null
        )
    }
}
