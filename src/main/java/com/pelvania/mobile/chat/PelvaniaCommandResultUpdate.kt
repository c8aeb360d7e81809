/*
 * Applies a command result. For GIVE_STEP, the card body goes to giveStepChoiceMessage and
 * pelvaniaCard is cleared. Any other command shows the card and clears that message.
 */
package com.pelvania.mobile.chat

internal class PelvaniaCommandResultUpdate(
    private val result: PairChatPelvaniaCard,
    private val command: PairChatPelvaniaCommand,
) : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            toolBusy = false,
            composerText = current.composerText,
            pelvaniaCard = result.takeUnless { command == PairChatPelvaniaCommand.GIVE_STEP },
            giveStepChoiceMessage = if (command == PairChatPelvaniaCommand.GIVE_STEP) result.body else null,
            errorMessage = null,
        )
}
