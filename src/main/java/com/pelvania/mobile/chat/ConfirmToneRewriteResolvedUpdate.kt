/*
 * Clears tonePrompt only when it still has the job's intentId and is marked confirm_rewrite,
 * calling onResolved in exactly that case so the job knows whether to send.
 */
package com.pelvania.mobile.chat

internal class ConfirmToneRewriteResolvedUpdate(
    private val prompt: TonePreSendPrompt,
    private val onResolved: () -> Unit
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        val latestPrompt = state.tonePrompt
            ?.takeIf { it.intentId == prompt.intentId }
            ?: return state
        if (latestPrompt.actionInFlight != "confirm_rewrite") return state
        onResolved()
        return state.copy(tonePrompt = null)
    }
}
