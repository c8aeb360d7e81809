/*
 * Submits a tacit quiz answer and stores the returned actor view through a state updater keyed by
 * the quiz session id. It then forces a silent refresh of the active thread. Any other exception
 * thrown along the way is written through the failure updater, and cancellation is rethrown.
 */
package com.pelvania.mobile.chat

import java.util.concurrent.CancellationException

/** 提交默契问答答案并静默刷新当前会话；任一步失败时写入错误提示。 */
internal suspend fun ChatViewModel.chatViewModelSubmitTacitQuizAnswerCoroutine(
    commandRepository: PairChatPelvaniaRepository,
    quizSessionId: String,
    optionId: String?,
    answerText: String?,
) {
    try {
        val resolvedActorView =
            commandRepository.submitTacitQuizAnswer(
                quizSessionId = quizSessionId,
                selectedOptionId = optionId,
                textAnswer = answerText,
            )
        updateChatState(
            ChatViewModelSubmitTacitQuizAnswerResolved(
                quizSessionId = quizSessionId,
                resolvedActorView = resolvedActorView,
            ),
        )
        // join suspends until the refresh job finishes, so this coroutine ends only after the
        // refresh is done.
        refreshActiveThreadSilently(force = true).join()
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Exception) {
        updateChatState(
            ChatViewModelSubmitTacitQuizAnswerFailed(
                quizSessionId = quizSessionId,
                error = throwable,
            ),
        )
    }
}
