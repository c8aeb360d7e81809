/*
 * Closes the panel on ROOT, marks the tool busy, sets creatingCoReading false, and clears
 * pelvaniaCard, giveStepChoiceMessage and errorMessage. composerText is left as it is.
 */
package com.pelvania.mobile.chat

internal object ToolPanelRootSkillIdle : Function1<ChatUiState, ChatUiState> {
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
