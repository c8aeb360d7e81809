package com.pelvania.mobile.chat

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ChatViewModelCreateTacitQuiz31 : Lambda<ChatUiState>(1),
    Function1<ChatUiState, ChatUiState> {

    override fun invoke(
        latestState: ChatUiState
    ): ChatUiState {
        // Ends submitting and clears the error; card, notice and panel fields stay untouched.
        return latestState.copy(
            isToolActionSubmitting = false,
            errorMessage = null
        )
    }
}
