/*
 * Runs one text send for a thread: it may first ask the tone pre-send repository for an intent,
 * and that intent can end the send early with a prompt or a restored draft. Otherwise it commits a
 * pending local message and sends it through the repository. Each exit path calls
 * finishOutgoingOperation before publishing its state update, and most pass that result on as the
 * sending value. The success path and every catch branch then call flushQueuedMediaDraftIfIdle,
 * but the early tone exits return without it.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.analytics.MobileAnalyticsTracker
import java.util.concurrent.CancellationException

/**
 * Holds the draft and the context captured when the send began; currentState supplies the items
 * for both the pending message and the repository call, even if the live state has changed since.
 */
internal class ChatViewModelSendTextInternal3(
    private val draftText: String,
    private val skipTone: Boolean,
    private val viewModel: ChatViewModel,
    private val currentThreadId: String,
    private val attemptId: String,
    private val quote: ChatMessageQuote?,
    private val currentState: ChatUiState,
) {
    suspend operator fun invoke() {
        try {
            var sendText = draftText
            var toneResponse: TonePreSendResponse? = null
            // With skipTone set, toneResponse stays null, so the draft is sent unchanged.
            if (!skipTone) {
                try {
                    // A null repository also leaves toneResponse null, so the send goes ahead with
                    // no tone check.
                    toneResponse = viewModel.tonePreSendRepository?.createSendIntent(
                        currentThreadId, draftText, attemptId
                    )
                } catch (error: CancellationException) {
                    // Rethrown here so the outer generic handler marks the send as failed.
                    throw error
                } catch (error: Exception) {
                    // The draft goes back into the composer with the failure message.
                    val release = viewModel.finishOutgoingOperation()
                    viewModel.updateChatState(SendTextToneResponseUpdate(draftText, release, error))
                    viewModel.logDebug(
                        "tone_pre_send_blocked threadId=$currentThreadId message=${error.message}"
                    )
                    return
                }
            }
            // A response whose trimmed intent threadId differs from currentThreadId is ignored,
            // and the draft is sent as is; for example " t1 " matches "t1".
            if (toneResponse != null && toneResponse.intent.threadId.trim() == currentThreadId) {
                when (toneResponse.intent.status) {
                    "ready" -> {
                        // The final candidate text is trimmed; if it is null or trims to empty
                        // (say "  "), draftText is sent instead.
                        sendText = toneResponse.finalCandidate?.text?.trim()
                            .takeUnless { it.isNullOrEmpty() } ?: draftText
                    }
                    "cancelled" -> {
                        viewModel.finishOutgoingOperation()
                        viewModel.updateChatState(SendTextCancelledUpdate(draftText, viewModel))
                        return
                    }
                    "soft_hold", "rewrite_ready", "rewrite_failed" -> {
                        // Saves the intent id with attemptId under this thread; only the success
                        // path below clears that entry.
                        viewModel.tonePreSendAttemptStore?.save(
                            currentThreadId,
                            TonePreSendAttempt(
                                intentId = toneResponse.intent.intentId,
                                clientMessageId = attemptId
                            )
                        )
                        // Nothing is sent yet. The prompt keeps the original draft.
                        val release = viewModel.finishOutgoingOperation()
                        viewModel.updateChatState(
                            ShowTonePreSendPrompt(draftText, toneResponse, attemptId, quote, release)
                        )
                        return
                    }
                    else -> {
                        // Any other status puts the draft back for resending.
                        viewModel.finishOutgoingOperation()
                        viewModel.updateChatState(SendTextUnrecognizedStateUpdate(draftText, viewModel))
                        return
                    }
                }
            }
            // The pending message is committed locally before the network call, so the catch-all
            // below marks it failed if a later step throws.
            viewModel.commitLocalOutgoingMessage(
                viewModel.buildPendingTextMessage(
                    currentThreadId, attemptId, sendText, quote, currentState
                )
            )
            // The repository receives the items captured at start, not the latest state.
            val sendingState = viewModel.repository.sendText(
                currentThreadId,
                currentState.items,
                sendText,
                attemptId,
                quote,
                SendTextSentStateCallback(viewModel)
            )
            val release = viewModel.finishOutgoingOperation()
            // If this or a later step throws, the generic handler runs and calls
            // finishOutgoingOperation a second time.
            viewModel.commitActiveThreadCandidate(sendingState, SendTextCommittedUpdate(release))
            viewModel.logDebug("sendText success threadId=$currentThreadId")
            // The saved tone attempt is cleared only once the send has succeeded.
            viewModel.tonePreSendAttemptStore?.clear(currentThreadId)
            MobileAnalyticsTracker.chatMessageSent("text")
            // A failed projection refresh does not undo the sent message.
            runCatching { viewModel.refreshMediatorProjection() }
            viewModel.flushQueuedMediaDraftIfIdle()
        } catch (error: ChatSendTextException) {
            val release = viewModel.finishOutgoingOperation()
            // The exception's own state supplies the threadId that is committed, and that may
            // differ from currentThreadId.
            viewModel.commitActiveThreadMessages(
                threadId = error.state.threadId,
                commit = MarkSendTextFailed(viewModel, error),
                publish = SendTextFailureStateUpdate(release, viewModel, error)
            )
            viewModel.logDebug("sendText failed threadId=$currentThreadId message=${error.message}")
            viewModel.flushQueuedMediaDraftIfIdle()
        } catch (error: ChatBusyDecisionRequiredException) {
            // The busy prompt is built from the exception before the operation is released.
            val prompt = viewModel.buildPendingBusyPrompt(error)
            val release = viewModel.finishOutgoingOperation()
            viewModel.commitActiveThreadCandidate(error.state, SendTextBusyPromptUpdate(prompt, release))
            viewModel.logDebug("sendText busy_decision threadId=$currentThreadId")
            viewModel.flushQueuedMediaDraftIfIdle()
        } catch (error: ChatCooldownActiveException) {
            val release = viewModel.finishOutgoingOperation()
            // The composer keeps any newer text from the latest state and falls back to draftText
            // only when that text is blank.
            viewModel.commitActiveThreadCandidate(error.state) { latest, committed ->
                latest.copy(
                    threadId = committed.threadId,
                    items = committed.items,
                    composerText = latest.composerText.ifBlank { draftText },
                    sending = release,
                    errorMessage = error.message
                )
            }
            viewModel.logDebug("sendText cooldown_blocked threadId=$currentThreadId")
            viewModel.flushQueuedMediaDraftIfIdle()
        } catch (error: Exception) {
            val release = viewModel.finishOutgoingOperation()
            viewModel.ensureLocalTextMessageFailed(currentThreadId, attemptId, draftText, quote)
            viewModel.updateChatState(SendTextFailureUpdate(currentThreadId, draftText, release, error))
            viewModel.logDebug(
                "sendText exception threadId=$currentThreadId message=${error.message}"
            )
            viewModel.flushQueuedMediaDraftIfIdle()
        }
    }
}
