/*
 * Returns the panel to ROOT and closed, sets toolBusy, stops co-reading creation, and clears the
 * card, choice and error. It sets exactly the same fields and values as ToolPanelRootSkillIdle.
 */
package com.pelvania.mobile.chat

internal object SharedChatToolPanelIdle : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            panelMode = PairChatToolPanelMode.ROOT,
            panelOpen = false,
            toolBusy = true,
            skillState = current.skillState.copy(creatingCoReading = false),
            pelvaniaCard = null,
            giveStepChoiceMessage = null,
            errorMessage = null,
        )
}
