/*
 * Builds the UI state for a send refused by an active cooldown. The committed thread's id and
 * items replace the displayed ones, and the draft goes back into the composer. The exception's
 * prompt, mediation and cooldown sessions become the skill state, while the sending flag is taken
 * from the caller.
 */
package com.pelvania.mobile.chat

internal class CooldownActiveUpdate(
    private val draftText: String,
    private val error: ChatCooldownActiveException,
    private val stillSending: Boolean,
) : (ChatUiState, ChatThreadState) -> ChatUiState {
    override fun invoke(
        latestState: ChatUiState,
        committedState: ChatThreadState,
    ): ChatUiState {
        return latestState.copy(
            threadId = committedState.threadId,
            items = committedState.items,
            composerText = draftText,
            infoMessage = null,
            skillState = pairChatSkillUiStateFromCooldown(
                CooldownActiveDetails(
                    promptText = error.promptText,
                    mediationSession = error.mediationSession,
                    cooldownSession = error.cooldownSession,
                ),
            ),
            sending = stillSending,
        )
    }
}
