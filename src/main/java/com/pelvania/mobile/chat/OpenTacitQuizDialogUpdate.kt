/*
 * Reducer that opens the quiz dialog for one session and card in a loading state and clears both
 * the info and the error message.
 */
package com.pelvania.mobile.chat

internal class OpenTacitQuizDialogUpdate(
    private val quizSessionId: String,
    private val card: ChatTimelineCard,
) : (ChatUiState) -> ChatUiState {
    /**
     * Builds a new dialog state instead of copying the old one, so no field of an earlier quiz
     * session is carried over.
     */
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            tacitQuiz = TacitQuizDialogState(
                quizSessionId = quizSessionId,
                card = card,
                loading = true,
            ),
            infoMessage = null,
            errorMessage = null,
        )
}
