/*
 * Fetches one quiz session from the repository and passes either the result or the failure to
 * updateChatState as a reducer keyed by the session id. Each reducer checks that id first, so a
 * late reply for another session is ignored.
 */
package com.pelvania.mobile.chat

import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.openTacitQuizSession(
    commandRepository: PairChatPelvaniaRepository,
    quizSessionId: String,
) {
    try {
        val view = commandRepository.getTacitQuizSession(quizSessionId)
        updateChatState(TacitQuizActorUpdate(quizSessionId, view))
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
        // instead of being shown as a quiz error.
        throw error
    } catch (error: Exception) {
        updateChatState(TacitQuizFailureUpdate(quizSessionId, error))
    }
}
