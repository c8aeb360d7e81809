/*
 * Reducer that stores a loaded quiz view in the open dialog state, ends loading and clears the
 * dialog's own error.
 */
package com.pelvania.mobile.chat

internal class TacitQuizActorUpdate(
    private val quizSessionId: String,
    private val actorView: TacitQuizActorView,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(state: ChatUiState): ChatUiState {
        val tacitQuiz = state.tacitQuiz
        // Nothing changes when there is no quiz dialog state or it belongs to another session id.
        if (tacitQuiz?.quizSessionId != quizSessionId) {
            return state
        }
        return state.copy(
            tacitQuiz = tacitQuiz.copy(actorView = actorView, loading = false, errorMessage = null),
        )
    }
}
