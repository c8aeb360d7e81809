package com.pelvania.mobile.petdiary

import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException

internal suspend fun PetDiaryViewModel.sendFeedbackBlock(
    action: suspend (String) -> Unit,
    diary: PetDiaryUi,
    requestId: Long
) {
    // Cancellation is rethrown instead of being shown as an error, so the coroutine stops
    // normally.
    try {
        action(diary.id)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        // Only a request that is still current for this diary may change state. A stale result
        // leaves newer state untouched.
        updateState { state ->
            if (isCurrentFeedbackRequest(state, requestId, diary.id)) {
                state.copy(
                    isSubmittingFeedback = false,
                    errorMessage = releaseUiFailureMessage(cause, "反馈暂时提交失败，请稍后再试。")
                )
            } else {
                state
            }
        }
        return
    }
    // If applying the success state throws, the error path still clears the submitting flag.
    try {
        updateState { state ->
            if (isCurrentFeedbackRequest(state, requestId, diary.id)) {
                state.copy(
                    isSubmittingFeedback = false,
                    feedbackMessage = "我记住这种感觉啦。"
                )
            } else {
                state
            }
        }
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        updateState { state ->
            if (isCurrentFeedbackRequest(state, requestId, diary.id)) {
                state.copy(
                    isSubmittingFeedback = false,
                    errorMessage = releaseUiFailureMessage(cause, "反馈暂时提交失败，请稍后再试。")
                )
            } else {
                state
            }
        }
    }
}
