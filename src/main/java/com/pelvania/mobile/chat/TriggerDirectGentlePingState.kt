/*
 * Prefills the composer with the next gentle ping variant and records its index for the next call.
 * It then resets the panel to root, collapses any expanded entry and shows the gentle ping notice.
 */
package com.pelvania.mobile.chat

private object TriggerDirectGentlePingState : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // Each call advances by one, and a negative result is raised to 0. For example, -3 + 1 =
        // -2 becomes 0, as does an overflow past Int.MAX_VALUE.
        val nextVariantIndex =
            (latestState.lastDirectGentlePingVariantIndex + 1).coerceAtLeast(0)
        val prefillText = buildDirectGentlePingPrefill(
            variantIndex = nextVariantIndex
        )
        return latestState.copy(
            composerText = prefillText,
            expandedDraftJarEntryId = null,
            panelMode = PairChatToolPanelMode.ROOT,
            lastDirectGentlePingVariantIndex = nextVariantIndex,
            infoMessage = buildComposerPrefillNotice(
                label = PairChatDraftJarTransformIntent.GENTLE_PING.label
            ),
            errorMessage = null
        )
    }
}
