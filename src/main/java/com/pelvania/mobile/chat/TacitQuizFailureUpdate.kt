/*
 * Reducer that ends the quiz dialog's loading state and shows a failure message inside the dialog
 * rather than in the chat-wide error field.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

internal class TacitQuizFailureUpdate(
    private val quizSessionId: String,
    private val error: Exception,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        val tacitQuiz = state.tacitQuiz
        // Nothing changes when there is no quiz dialog state or it holds another session id, so a
        // stale failure cannot overwrite a newer dialog.
        if (tacitQuiz?.quizSessionId != quizSessionId) {
            return state
        }
        return state.copy(
            tacitQuiz = tacitQuiz.copy(
                loading = false,
                errorMessage = releaseUiFailureMessage(error, "默契问答暂时打不开，请稍后再试。"),
            ),
        )
    }
}
