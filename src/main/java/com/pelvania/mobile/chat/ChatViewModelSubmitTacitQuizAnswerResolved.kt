/*
 * State updater for a successful answer submission. While the state still holds the same quiz
 * session, it stores the returned actor view and clears the submitting flag.
 */
package com.pelvania.mobile.chat

/** 答案提交成功后写入结果视图并结束提交状态；问答会话已变化时保持原状态。 */
class ChatViewModelSubmitTacitQuizAnswerResolved(
        private val quizSessionId: String,
        private val resolvedActorView: TacitQuizActorView,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val currentQuiz = latestState.tacitQuiz
        // A null quiz or a different session id makes this result stale, so the state is returned
        // as is.
        return if (currentQuiz == null || currentQuiz.quizSessionId != quizSessionId) {
            latestState
        } else {
            latestState.copy(
                    tacitQuiz =
                            currentQuiz.copy(
                                    actorView = resolvedActorView,
                                    submitting = false,
                            ),
            )
        }
    }
}
