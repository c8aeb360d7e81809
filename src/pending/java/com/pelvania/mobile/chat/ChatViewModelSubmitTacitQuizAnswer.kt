package com.pelvania.mobile.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** 先把默契问答标记为提交中，再在协程中提交答案。 */
fun ChatViewModel.chatViewModelSubmitTacitQuizAnswerOriginal(
    quizSessionId: String,
    optionId: String,
    answerText: String,
) {
    // A missing quiz or a different session leaves state untouched.
    updateChatState { state ->
        val currentQuiz = state.tacitQuiz
        if (currentQuiz == null || currentQuiz.quizSessionId != quizSessionId) {
            state
        } else {
            state.copy(
                tacitQuiz =
                    currentQuiz.copy(isSubmittingAnswer = true, submitAnswerError = null),
            )
        }
    }
    // Launched even when the state check above matched nothing; the result handlers check the
    // session id again.
    viewModelScope.launch {
        chatViewModelSubmitTacitQuizAnswerCoroutine(
            commandRepository = commandRepository,
            quizSessionId = quizSessionId,
            optionId = optionId,
            answerText = answerText,
        )
    }
}
