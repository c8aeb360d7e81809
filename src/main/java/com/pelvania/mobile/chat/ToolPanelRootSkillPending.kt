/*
 * Closes the panel on ROOT and sets creatingCoReading true while clearing the card, choice and
 * error. Unlike ToolPanelRootSkillIdle, it leaves toolBusy unchanged.
 */
package com.pelvania.mobile.chat

internal object ToolPanelRootSkillPending : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            panelMode = PairChatToolPanelMode.ROOT,
            panelOpen = false,
            skillState = current.skillState.copy(creatingCoReading = true),
            pelvaniaCard = null,
            giveStepChoiceMessage = null,
            errorMessage = null,
        )
}
