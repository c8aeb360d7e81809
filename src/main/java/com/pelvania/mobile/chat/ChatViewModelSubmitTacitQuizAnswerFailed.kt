/*
 * State updater for a failed answer submission. While the state still holds the same quiz session,
 * it clears the submitting flag and sets a quiz error from releaseUiFailureMessage with a fixed
 * fallback text.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage

/** 答案提交失败后结束提交状态并写入错误提示；问答会话已变化时保持原状态。 */
class ChatViewModelSubmitTacitQuizAnswerFailed(
        private val quizSessionId: String,
        private val error: Exception,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        val currentQuiz = latestState.tacitQuiz
        // A null quiz or a different session id means this failure is not applied, and the state
        // is returned unchanged.
        return if (currentQuiz == null || currentQuiz.quizSessionId != quizSessionId) {
            latestState
        } else {
            latestState.copy(
                    tacitQuiz =
                            currentQuiz.copy(
                                    submitting = false,
                                    errorMessage =
                                            releaseUiFailureMessage(error, "答案暂时提交失败，请稍后再试。"),
                            ),
            )
        }
    }
}
