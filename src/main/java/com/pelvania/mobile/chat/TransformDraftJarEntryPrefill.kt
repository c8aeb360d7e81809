/*
 * Applies a transformed draft jar entry: it fills the composer with the prefill text and takes the
 * entries left by the consume result. It then collapses the expanded entry, returns the panel to
 * root and shows a notice naming the intent.
 */
package com.pelvania.mobile.chat

private class TransformDraftJarEntryPrefill(
    private val prefillText: String,
    private val consumed: PairChatDraftJarConsumeResult,
    private val intent: PairChatDraftJarTransformIntent
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        return latestState.copy(
            composerText = prefillText,
            draftJarEntries = consumed.entries,
            expandedDraftJarEntryId = null,
            panelMode = PairChatToolPanelMode.ROOT,
            infoMessage = buildComposerPrefillNotice(
                label = intent.label
            ),
            errorMessage = null
        )
    }
}
