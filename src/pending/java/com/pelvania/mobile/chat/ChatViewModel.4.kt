package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.auth.NativeAuthApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the chat UI state and sends decision wheel requests on the injected scope.
 */
class ChatViewModel(
    private val repository: ChatRepository,
    private val pelvaniaRepository: PairChatPelvaniaRepository?,
    private val decisionWheelClientMessageIdFactory: () -> String,
    private val scope: CoroutineScope,
) : ViewModel() {

    companion object

    private val _state = MutableStateFlow(ChatUiState())

    fun createDecisionWheel(
        clientMessageId: String? = null,
        counterpartyAccountId: String? = null,
    ): Job {
        val currentState = _state.value
        val threadId = currentState.threadId.trim()
        // A blank thread id defers the call until the active thread resolves, then runs it again
        // with the same arguments.
        if (threadId.isEmpty()) {
            return runAfterResolvingActiveThread("当前聊天还没准备好，请稍后再试。") {
                createDecisionWheel(clientMessageId, counterpartyAccountId)
            }
        }

        // A non-blank caller id wins over the factory. If both are blank, no job is launched.
        val requestId = (clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: decisionWheelClientMessageIdFactory().trim())
        if (requestId.isEmpty()) {
            return completedJob("双人转盘请求标识不可用，请稍后再试。")
        }

        val participantIds = resolveDecisionWheelParticipantIds(
            currentState = currentState,
            clientMessageId = requestId,
            counterpartyAccountId = counterpartyAccountId,
        )
        val decisionWheelUiKey = decisionWheelLocalAnimationUiKey(threadId, requestId)
        val optimisticItem = buildPendingToolMessage(
            command = PairChatPelvaniaCommand.DECISION_WHEEL,
            threadId = threadId,
            clientMessageId = requestId,
            currentState = currentState,
            decisionWheelParticipantIds = participantIds,
        )

        // Show the pending wheel in the active thread right away.
        updateChatState { current ->
            if (current.threadId.trim() != threadId) {
                // The thread changed after the snapshot, so another thread's state is left alone.
                current
            } else {
                current.copy(
                    pendingDecisionWheel = PendingDecisionWheelSend(
                        threadId = threadId,
                        messageId = optimisticItem.messageId,
                        startedAt = optimisticItem.sentAt,
                        decisionWheelUiKey = decisionWheelUiKey,
                    ),
                    decisionWheelUiState = DecisionWheelUiState(
                        phase = DecisionWheelUiPhase.SENDING,
                        optimisticSentAt = optimisticItem.sentAt,
                    ),
                    optimisticDecisionWheelItems = (current.optimisticDecisionWheelItems + optimisticItem)
                        .sortedBy { it.sentAt },
                )
            }
        }

        return scope.launch {
            try {
                // The optimistic item is committed before any network call, so the failure path
                // has a local message to mark.
                commitLocalOutgoingMessage(optimisticItem)
                // The space id is taken from the skill state first, then the repository, then the
                // remote repository.
                val spaceId = (currentState.skillState.spaceId.trim().takeIf { it.isNotEmpty() }
                    ?: repository.currentRelationshipSpaceId()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: pelvaniaRepository?.currentSpaceId()
                    ?: throw IllegalStateException("当前共同空间不可用，请稍后再试。"))
                val remote = pelvaniaRepository
                    ?: throw IllegalStateException("当前无法连接聆伴，请稍后再试。")
                val response = remote.sendDecisionWheel(spaceId, requestId)
                    ?: throw IllegalStateException("当前无法连接聆伴，请稍后再试。")
                // An empty or missing target list falls back to the locally resolved pair. The
                // send fails only when neither one is available.
                val confirmedParticipants = response.targetAccountIds.takeUnless { it.isNullOrEmpty() }
                    ?: participantIds
                    ?: throw IllegalStateException("服务端未返回双人轮盘参与者信息，请稍后重试。")
                // Any mismatch throws here, after the server has already accepted the request, so
                // the message ends up non-retryable.
                validateDecisionWheelResponse(
                    response = response,
                    expectedSpaceId = spaceId,
                    expectedThreadId = threadId,
                    expectedClientMessageId = requestId,
                    expectedParticipantIds = participantIds,
                    currentAccountId = currentState.currentAccountId ?: repository.currentAccountId(),
                    responseParticipantIds = confirmedParticipants,
                )
                val acceptedItem = buildDecisionWheelMessage(
                    threadId = threadId,
                    clientMessageId = requestId,
                    response = response,
                    participantIds = confirmedParticipants,
                )
                commitLocalOutgoingMessage(acceptedItem)
                // The countdown fields are carried over so that a running countdown is not reset.
                updateChatState { current ->
                    current.copy(
                        decisionWheelUiState = DecisionWheelUiState(
                            phase = DecisionWheelUiPhase.SENT,
                            countdownEndAt = current.decisionWheelUiState.countdownEndAt,
                            countdownTotalMs = current.decisionWheelUiState.countdownTotalMs,
                        ),
                    )
                }
                // The wheel is already committed as SENT, so a failed refresh is only logged and
                // does not roll the state back.
                runCatching {
                    refreshActiveThreadSilently(true).join()
                }.onFailure {
                    logDebug(
                        "createDecisionWheel refresh failed threadId=${threadId} " +
                            "kind=${it.javaClass.simpleName}",
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown before the generic catch so that cancelling the coroutine does not mark
                // the outgoing message as failed or switch the wheel to FAILED.
                throw error
            } catch (error: Exception) {
                markLocalOutgoingMessageFailed(
                    threadId = threadId,
                    clientMessageId = requestId,
                    errorMessage = releaseUiFailureMessage(
                        error,
                        "当前无法发起双人转盘，请稍后重试。",
                    ),
                    status = if (isRetryableDecisionWheelFailure(error)) {
                        "failed_retryable"
                    } else {
                        "failed_nonretryable"
                    },
                )
                updateChatState { current ->
                    current.copy(
                        decisionWheelUiState = DecisionWheelUiState(
                            phase = DecisionWheelUiPhase.FAILED,
                            errorMessage = "双人转盘请求失败，请稍后重试",
                            canRetry = true,
                            countdownEndAt = current.decisionWheelUiState.countdownEndAt,
                            countdownTotalMs = current.decisionWheelUiState.countdownTotalMs,
                        ),
                    )
                }
            }
        }
    }

    private fun resolveDecisionWheelParticipantIds(
        currentState: ChatUiState,
        clientMessageId: String,
        counterpartyAccountId: String?,
    ): List<String>? {
        val currentAccountId = currentState.currentAccountId?.trim()?.takeIf { it.isNotEmpty() }
            ?: repository.currentAccountId()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null

        // A timeline card with the same client id supplies the pair when the same request id is
        // sent again.
        val timelineItem = currentState.items.firstOrNull { item ->
            item.clientMessageId?.trim() == clientMessageId.trim() &&
                item.timelineCard?.type == ChatTimelineCardType.DECISION_WHEEL
        }
        val fromTimeline = timelineItem?.timelineCard?.decisionWheelParticipants
            ?.mapNotNull { participant -> participant.accountId?.trim()?.takeIf { it.isNotEmpty() } }

        val explicitCounterparty = counterpartyAccountId?.trim()?.takeIf { it.isNotEmpty() }
        // Timeline participants are used only when they form a pair. Otherwise the current account
        // plus the explicit counterparty is used: "a" with no counterparty gives ["a"], and that
        // is rejected below.
        val candidate = fromTimeline?.takeIf { it.size == 2 }
            ?: listOfNotNull(currentAccountId, explicitCounterparty)
        // Returns null unless there are exactly two distinct ids and one of them is the current
        // account.
        return candidate
            .map { it.trim() }
            .takeIf { values ->
                values.size == 2 &&
                    values.distinct().size == 2 &&
                    values.contains(currentAccountId)
            }
    }

    private fun validateDecisionWheelResponse(
        response: PairChatDecisionWheelMessage,
        expectedSpaceId: String,
        expectedThreadId: String,
        expectedClientMessageId: String,
        expectedParticipantIds: List<String>?,
        currentAccountId: String?,
        responseParticipantIds: List<String>,
    ) {
        val normalizedParticipants = responseParticipantIds.map { it.trim() }
        require(response.spaceId.trim() == expectedSpaceId.trim()) {
            "Decision wheel response space does not match the request."
        }
        require(response.threadId.trim() == expectedThreadId.trim()) {
            "Decision wheel response thread does not match the request."
        }
        require(response.clientMessageId.trim() == expectedClientMessageId.trim()) {
            "Decision wheel response client id does not match the request."
        }
        require(response.messageId.trim().isNotEmpty()) {
            "Decision wheel response message id is required."
        }
        // The sender is checked only when the current account id is known and not blank.
        currentAccountId?.trim()?.takeIf { it.isNotEmpty() }?.let { currentAccountId ->
            require(response.senderAccountId.trim() == currentAccountId) {
                "Decision wheel response sender does not match the initiator."
            }
        }
        require(
            normalizedParticipants.size == 2 &&
                normalizedParticipants.distinct().size == 2,
        ) {
            "Decision wheel response participant pair is invalid."
        }
        expectedParticipantIds?.let { expected ->
            val normalizedExpected = expected.map { it.trim() }
            // The two pairs are compared as sets, so ["a","b"] matches ["b","a"].
            require(
                normalizedExpected.size == 2 &&
                    normalizedExpected.distinct().size == 2 &&
                    normalizedParticipants.toSet() == normalizedExpected.toSet(),
            ) {
                "Decision wheel response participant pair does not match the active pair."
            }
        }
        currentAccountId?.trim()?.takeIf { it.isNotEmpty() }?.let { currentAccountId ->
            require(normalizedParticipants.contains(currentAccountId)) {
                "Decision wheel response participant pair does not include the initiator."
            }
        }
        // The picked account must be one of the two participants.
        require(normalizedParticipants.contains(response.result.selectedAccountId.trim())) {
            "Decision wheel result is outside the active pair."
        }
    }

    private fun isRetryableDecisionWheelFailure(error: Throwable): Boolean {
        val apiError = error as? NativeAuthApiException
        if (apiError != null) {
            // A status of zero or below means no HTTP status was received, so it is treated like a
            // network error and can be retried. 408, 425, 429 and all 5xx are retryable; other 4xx
            // are not.
            return apiError.statusCode <= 0 ||
                apiError.statusCode in setOf(408, 425, 429) ||
                apiError.statusCode >= 500
        }
        // Anything else, including the IllegalArgumentException from a failed response check or
        // the IllegalStateException for a missing space or connection, is marked non-retryable.
        return error is IOException
    }

}
