package com.pelvania.mobile.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ChatViewModelDecideAgentToolConfirmation1(
    private val card: PairChatPelvaniaCard
) : Lambda<ChatUiState>(1),
    Function1<ChatUiState, ChatUiState> {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        // Shows the card as "submitting" while the decision is in flight; notices and errors are
        // cleared.
        return latestState.copy(
            isToolActionSubmitting = true,
            pelvaniaCard = card.copy(
                status = "submitting"
            ),
            infoMessage = null,
            errorMessage = null
        )
    }
}
