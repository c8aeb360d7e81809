/*
 * Marks a tool as busy and shows the constructor's card as submitting. That card replaces whatever
 * card the state held, and both messages are cleared.
 */
package com.pelvania.mobile.chat


internal class ChatViewModelDecideAgentToolConfirmation1(
    private val card: PairChatPelvaniaCard
) : (ChatUiState) -> ChatUiState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            toolBusy = true,
            pelvaniaCard = card.copy(
                responseType = "submitting"
            ),
            infoMessage = null,
            errorMessage = null
        )
    }
}
