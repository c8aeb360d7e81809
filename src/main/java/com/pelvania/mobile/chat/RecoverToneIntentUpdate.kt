/*
 * Reducer that rebuilds the tone pre-send prompt for one thread from the attempt, the candidate
 * material and the server response.
 */
package com.pelvania.mobile.chat

internal class RecoverToneIntentUpdate(
    private val normalizedThreadId: String,
    private val attempt: TonePreSendAttempt,
    private val originalText: String,
    private val material: TonePreSendMaterial,
    private val response: TonePreSendResponse,
    private val viewModel: ChatViewModel,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        // The update is skipped if the state now shows another thread. Only the state's id is
        // trimmed here.
        if (state.threadId.trim() != normalizedThreadId) {
            return state
        }
        val existingPrompt = state.tonePrompt
        // A prompt that belongs to another intent is kept as it is. No prompt, or a prompt with
        // the same intent id, goes ahead.
        if (existingPrompt != null && existingPrompt.intentId != attempt.intentId) {
            return state
        }
        // Text the user has already typed is kept, and the original text is used only when the
        // composer is blank. rewriteFailed is true only for the exact status rewrite_failed.
        return state.copy(
            composerText = state.composerText.ifBlank { originalText },
            tonePrompt = TonePreSendPrompt(
                intentId = attempt.intentId,
                originalText = originalText,
                clientMessageId = attempt.clientMessageId,
                candidateText = material.candidate?.text,
                rewriteFailed = response.intent.status == "rewrite_failed",
                deadlineAt = response.intent.deadlineAt,
                allowedActions = response.intent.allowedActions.toSet(),
            ),
            sending = viewModel.hasActiveOutgoingOperations(),
            errorMessage = null,
        )
    }
}
