/*
 * Sends a decision on an agent tool confirmation to the repository and folds the outcome into chat
 * state. A reject drops the card and shows a cancel notice. Any other decision maps the server's
 * resolution state onto the card's responseType, title and body. On failure the card is kept as
 * retryable_error and an error message from releaseUiFailureMessage is shown. Cancellation is
 * rethrown untouched.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ChatViewModel.decideAgentToolConfirmationStep(
    commandRepository: PairChatPelvaniaRepository,
    confirmationRef: String,
    decision: String,
    idempotencyKey: String,
    card: PairChatPelvaniaCard
) {
    // Both the success and failure paths clear toolBusy, so the UI never stays in
    // submitting.
    try {
        // The idempotencyKey sent here is also stored on the updated card as
        // confirmationDecisionIdempotencyKey.
        val response = commandRepository.decideAgentToolConfirmation(
            confirmationRef = confirmationRef,
            decision = decision,
            idempotencyKey = idempotencyKey
        )
        val executionState = response.resolution?.state
        // Only the exact string "reject" clears the card, and every other decision value counts as
        // a confirmation. For example, a null resolution gives responseType "pending" with the
        // in-progress title and body.
        val nextCard = if (decision == "reject") {
            null
        } else {
            card.copy(
                responseType = when (executionState) {
                    "completed" -> "completed"
                    "failed_nonretryable" -> "failed"
                    "retryable" -> "retryable_error"
                    "reserved", "running" -> "pending"
                    else -> "pending"
                },
                title = when (executionState) {
                    "completed" -> "已完成"
                    "failed_nonretryable" -> "操作未完成"
                    "retryable" -> "执行暂时失败"
                    else -> "已确认，正在处理"
                },
                body = when (executionState) {
                    "completed" -> "服务端已完成这项操作。"
                    "failed_nonretryable" -> "这项操作未完成，服务端不会继续执行。"
                    "retryable" -> "服务端暂时无法完成，可以使用同一个确认继续重试。"
                    else -> "确认已记录，服务端正在处理；不会重复提交同一副作用。"
                },
                confirmationStatus = response.confirmation.status,
                confirmationDecisionIdempotencyKey = idempotencyKey
            )
        }
        updateChatState {
            it.copy(
                toolBusy = false,
                pelvaniaCard = nextCard,
                infoMessage = if (decision == "reject") "已取消这项操作。" else null,
                errorMessage = null
            )
        }
    } catch (error: CancellationException) {
        // This catch sits before the generic Exception catch, so coroutine cancellation is not
        // logged or shown as a retryable_error card.
        throw error
    } catch (error: Exception) {
        logDebug(
            "decideAgentToolConfirmation failed ref=$confirmationRef decision=$decision " +
                "kind=${error::class.java.simpleName} message=${error.message.orEmpty()}"
        )
        // The card passed in is restored, not a submitting copy, and marked retryable_error.
        // infoMessage is left as it was.
        updateChatState {
            it.copy(
                toolBusy = false,
                pelvaniaCard = card.copy(responseType = "retryable_error"),
                errorMessage = releaseUiFailureMessage(
                    error,
                    "当前无法记录确认，请稍后再试。"
                )
            )
        }
    }
}
