/*
 * Turns a tone pre-send response into a prompt on the UI state. The draft stays in the composer,
 * any info message is cleared, and the sending flag comes from the caller.
 */
package com.pelvania.mobile.chat

internal class ShowTonePreSendPrompt(
    private val draftText: String,
    private val toneResponse: TonePreSendResponse,
    private val attemptId: String,
    private val quote: ChatMessageQuote?,
    private val stillSending: Boolean,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val intentId = toneResponse.intent.intentId
        val material = toneResponse.intent.material
        return latestState.copy(
            composerText = draftText,
            infoMessage = null,
            tonePrompt = TonePreSendPrompt(
                intentId = intentId,
                originalText = draftText,
                clientMessageId = attemptId,
                candidateText = material?.candidate?.text,
                quote = quote,
                rewriteFailed = toneResponse.intent.status == "rewrite_failed",
                deadlineAt = toneResponse.intent.deadlineAt,
                allowedActions = toneResponse.intent.allowedActions.toSet(),
            ),
            sending = stillSending,
        )
    }
}
