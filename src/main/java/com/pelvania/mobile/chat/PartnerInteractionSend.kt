/*
 * Sends a partner interaction under a time limit, then settles its provisional message in the
 * active thread. If a receipt comes back, its reconciled messages are committed. If no receipt
 * arrives in time, the thread is reloaded under a second limit and checked for whether the
 * interaction landed anyway. An auth error carrying a busy decision becomes a pending busy prompt,
 * and every other failure marks the message failed. Each outcome calls finishOutgoingOperation
 * before its commit or publish and passes the result on to its update object.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.withTimeoutOrNull

/**
 * pendingState is the thread state that already holds the provisional message. Its items supply a
 * fallback timestamp, and it is carried by the busy-decision exception.
 */
internal suspend fun ChatViewModel.runPartnerInteractionSend(
    interactionRepository: PairChatInteractionRepository?,
    currentThreadId: String,
    senderAccountId: String?,
    kind: PairChatInteractionType,
    source: PairChatInteractionSource,
    pendingState: ChatThreadState,
    provisionalClientMessageId: String,
    preferredSpaceId: String?,
) {
    try {
        // A missing repository throws here, and that exception lands in the generic Exception
        // branch below.
        val currentInteractionRepository = interactionRepository
            ?: throw IllegalStateException("当前无法发送互动，请稍后再试。")
        // withTimeoutOrNull yields null once partnerInteractionSendTimeoutMs elapses, which sends
        // control to the recovery path instead of throwing.
        val sentReceipt = withTimeoutOrNull(partnerInteractionSendTimeoutMs) {
            sendPartnerReceipt(
                repository = currentInteractionRepository,
                type = kind,
                source = source,
                currentThreadId = currentThreadId,
                provisionalClientMessageId = provisionalClientMessageId,
                preferredSpaceId = preferredSpaceId,
            )
        }
        if (sentReceipt != null) {
            // The created message and the reply are each reconciled, and listOfNotNull drops any
            // that come back null. A message is synthesized only when neither survives.
            val sentMessages = listOfNotNull(
                reconcilePartnerInteractionReceiptMessage(
                    sentReceipt.createdMessage,
                    currentThreadId,
                    senderAccountId.orEmpty(),
                    kind,
                    source,
                ),
                reconcilePartnerInteractionReceiptMessage(
                    sentReceipt.replyMessage,
                    currentThreadId,
                    senderAccountId.orEmpty(),
                    kind,
                    source,
                ),
            ).ifEmpty {
                listOf(
                    buildPartnerInteractionMessage(
                        threadId = currentThreadId,
                        messageId = sentReceipt.interactionId,
                        clientMessageId = provisionalClientMessageId,
                        senderAccountId = senderAccountId,
                        createdAt = sentReceipt.acceptedAt.trim().ifEmpty {
                            pendingState.items.firstOrNull { item ->
                                item.clientMessageId == provisionalClientMessageId
                            }?.createdAt ?: Instant.now().toString()
                        },
                        sendState = "sent",
                        kind = kind,
                        source = source,
                    ),
                )
            }
            val finished = finishOutgoingOperation()
            commitActiveThreadMessages(
                threadId = currentThreadId,
                commit = SendPartnerApplyRealtime(this, currentThreadId, provisionalClientMessageId, sentMessages),
                publish = SendPartnerCommitted(finished),
            )
            return
        }

        // No receipt in time: refresh the thread and check whether the interaction arrived anyway.
        val recoveredState = withTimeoutOrNull(partnerInteractionRecoveryRefreshTimeoutMs) {
            repository.loadThread(currentThreadId)
        }
        if (recoveredState != null) {
            commitActiveThreadCandidate(recoveredState, SendPartnerClearStateUpdate)
        }
        val refreshedItems = interactionItemsForThread(currentThreadId)
        // This counts as recovery only when an item with the provisional client id is an
        // emotion-ping already marked sent. Because kind is trimmed and lowercased first, "
        // Emotion-Ping " also matches.
        val providerRecovered = refreshedItems.any { item ->
            item.clientMessageId == provisionalClientMessageId &&
                item.kind.trim().lowercase(Locale.ROOT) == "emotion-ping" &&
                item.sendState == "sent"
        }
        val finished = finishOutgoingOperation()
        // On recovery, no thread commit happens here; only the still-sending update is published.
        if (providerRecovered) {
            updateChatState(SendPartnerStillSendingUpdate(finished))
            return
        }

        commitActiveThreadMessages(
            threadId = currentThreadId,
            commit = SendPartnerPendingFailedUpdate(this, currentThreadId, provisionalClientMessageId, pendingState),
            publish = SendPartnerTimeoutUpdate(finished),
        )
    } catch (error: NativeAuthApiException) {
        // Only errors whose raw JSON parses to a busy decision take the prompt route. A null
        // decision is handled as an ordinary failure with the auth error.
        val decision = parseBusySendDecision(error.rawJson)
        if (decision == null) {
            val finished = finishOutgoingOperation()
            commitActiveThreadMessages(
                threadId = currentThreadId,
                commit = SendPartnerFailedThreadUpdate(this, currentThreadId, provisionalClientMessageId),
                publish = SendPartnerAuthErrorUpdate(finished, error),
            )
            return
        }

        // The busy exception carries pendingState, the provisional id and the kind's
        // outgoingSummary as its draftText. It is turned into the pending prompt before the
        // operation finishes.
        val busyError = ChatBusyDecisionRequiredException(
            state = pendingState,
            decision = decision,
            clientMessageId = provisionalClientMessageId,
            draftText = kind.outgoingSummary,
            cause = error,
        )
        val nextPendingBusyPrompt = buildPendingBusyPrompt(busyError)
        val finished = finishOutgoingOperation()
        commitActiveThreadMessages(
            threadId = currentThreadId,
            commit = SendPartnerFailedThreadRetryUpdate(this, currentThreadId, provisionalClientMessageId),
            publish = SendPartnerBusyUpdate(nextPendingBusyPrompt, finished),
        )
    } catch (error: Exception) {
        // Any other exception, including the missing-repository case, marks the provisional
        // message failed and publishes the error.
        val finished = finishOutgoingOperation()
        commitActiveThreadMessages(
            threadId = currentThreadId,
            commit = SendPartnerFailedMark(this, currentThreadId, provisionalClientMessageId),
            publish = SendPartnerExceptionUpdate(finished, error),
        )
    }
}
