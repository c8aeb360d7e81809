package com.pelvania.mobile.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Clears only errorMessage, keeping every other field of the latest state.
 */
internal object ChatViewModelCreateDecisionWheel34 : Lambda<ChatUiState>(1),
    Function1<ChatUiState, ChatUiState> {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        return latestState.copy(
            errorMessage = null
        )
    }
}
