package com.pelvania.mobile.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ChatViewModelCreateTacitQuiz34 : Lambda<ChatUiState>(1),
    Function1<ChatUiState, ChatUiState> {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        // Leaves submitting and drops the error, keeping every other field as it was.
        return latestState.copy(
            isToolActionSubmitting = false,
            errorMessage = null
        )
    }
}
