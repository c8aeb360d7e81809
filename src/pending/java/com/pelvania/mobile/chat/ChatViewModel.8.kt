package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    internal val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository? = null,
    internal val tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
) : ViewModel() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs at
     * once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    /**
     * Held while reading the items together with their threadId, so both come from the same state
     * value.
     */
    private val messageStateCommitLock = Any()

    fun confirmBusyPrompt(): Job {
        // With no pending card there is nothing to act on, so the caller gets an already-completed
        // job.
        val prompt = _state.value.skillState.pendingBusyPrompt ?: return Job().also { it.complete() }
        // One action per card at a time: while actionInFlight is set, a second tap only gets the
        // busy message.
        if (!prompt.allowedActions.contains("buffer") || prompt.actionInFlight != null) {
            val message = "这张发送选择卡正在处理中，请稍候。"
            return completedJob(message)
        }
        val nextPrompt = prompt.copy(actionInFlight = "buffer")
        // The requestId check leaves the state alone if the card was replaced after it was read
        // above.
        updateChatState { latest ->
            if (latest.skillState.pendingBusyPrompt?.requestId != prompt.requestId) {
                latest
            } else {
                latest.copy(
                    errorText = null,
                    skillState = latest.skillState.copy(pendingBusyPrompt = nextPrompt),
                )
            }
        }
        return scope.launch {
            try {
                val state = repository.bufferBusyDecision(nextPrompt)
                // The request may outlive the card, so the result is applied only if the same card
                // is still pending.
                updateChatState { latest ->
                    if (latest.skillState.pendingBusyPrompt?.requestId != nextPrompt.requestId) {
                        latest
                    } else {
                        latest.copy(
                            skillState = latest.skillState.copy(
                                pendingBusyPrompt = null,
                                bufferedMessage = state,
                            ),
                        )
                    }
                }
                tonePreSendAttemptStore?.clear(_state.value.threadId)
            } catch (exception: Exception) {
                // The card comes back with actionInFlight cleared and an error, so the user can
                // pick an action again.
                updateChatState { latest ->
                    latest.copy(
                        skillState = latest.skillState.copy(
                            pendingBusyPrompt = nextPrompt.copy(
                                actionInFlight = null,
                                errorText = safeChatFailureMessage(
                                    exception = exception,
                                    defaultMessage = "这张发送选择卡暂时处理失败，请稍后再试。",
                                ),
                            ),
                        ),
                    )
                }
            }
        }
    }

    fun editBusyPrompt(): Job {
        val prompt = _state.value.skillState.pendingBusyPrompt ?: return Job().also { it.complete() }
        if (!prompt.allowedActions.contains("edit") || prompt.actionInFlight != null) {
            val message = "这张发送选择卡正在处理中，请稍候。"
            return completedJob(message)
        }
        val editor = pairChatSkillRepository
        if (editor == null) {
            return completedJob(
                "当前无法编辑这条消息，请稍后再试。",
            )
        }
        val nextPrompt = prompt.copy(actionInFlight = "edit")
        updateChatState { latest ->
            if (latest.skillState.pendingBusyPrompt?.requestId != prompt.requestId) {
                latest
            } else {
                latest.copy(
                    errorText = null,
                    banner = null,
                    skillState = latest.skillState.copy(pendingBusyPrompt = nextPrompt),
                )
            }
        }
        return scope.launch {
            val defaultWarning = "这条发送选择卡暂时打不开，请稍后再试。"
            try {
                // Editing is begun before the draft is restored; the catch below cancels it, so a
                // failed restore does not leave editing open.
                editor.beginMessageEditing(nextPrompt.requestId)
                val state = editor.restoreEditableDraft(nextPrompt.requestId)
                val warningText = state.warningText
                tonePreSendAttemptStore?.clear(_state.value.threadId)
                updateChatState { latest ->
                    latest.copy(
                        composer = ChatComposerState(
                            draft = state.draft,
                            focusRequestId = latest.composer.focusRequestId + 1,
                            quotedMessageId = nextPrompt.quotedMessageId,
                        ),
                        errorText = state.warningText ?: latest.errorText,
                        banner = warningText?.takeIf { it.isNotBlank() }
                            ?.let { ChatUiBanner(text = it, actionText = "重试") }
                            ?: latest.banner,
                        skillState = ChatSkillUiState(),
                    )
                }
            } catch (exception: Exception) {
                editor.cancelMessageEditing(nextPrompt.requestId)
                val message = safeChatFailureMessage(
                    exception = exception,
                    defaultMessage = defaultWarning,
                )
                updateChatState { it.setError(message, nextPrompt.transcriptMemory) }
            }
        }
    }

    fun sendNowFromBusyPrompt(): Job {
        val prompt = _state.value.skillState.pendingBusyPrompt ?: return Job().also { it.complete() }
        if (!prompt.allowedActions.contains("send_now") || prompt.actionInFlight != null) {
            val message = "这张发送选择卡正在处理中，请稍候。"
            return completedJob(message)
        }
        val nextPrompt = prompt.copy(actionInFlight = "send_now")
        updateChatState { latest ->
            if (latest.skillState.pendingBusyPrompt?.requestId != prompt.requestId) {
                latest
            } else {
                latest.copy(
                    errorText = null,
                    banner = null,
                    skillState = latest.skillState.copy(pendingBusyPrompt = nextPrompt),
                )
            }
        }
        // The card is marked in flight before this check, so on a missing thread the error is
        // shown on the card and actionInFlight is cleared again.
        val threadId = _state.value.threadId.trim()
        if (threadId.isEmpty()) {
            updateChatState { latest ->
                latest.copy(
                    skillState = latest.skillState.copy(
                        pendingBusyPrompt = nextPrompt.copy(
                            actionInFlight = null,
                            errorText = "当前会话还没准备好，请稍后再试。",
                        ),
                    ),
                )
            }
            return Job().also { it.complete() }
        }
        beginOutgoingOperation()
        // sending stays true while any outgoing operation is still active, not just this one.
        updateChatState { latestState ->
            latestState.copy(sending = hasActiveOutgoingOperations())
        }
        return scope.launch {
            try {
                // Only use the items if the active thread is still the one this action started on.
                val messagesAtAbort = synchronized(messageStateCommitLock) {
                    // A thread switched while this was queued yields null, and the launch ends
                    // without sending.
                    _state.value.takeIf { it.threadId.trim() == threadId }?.items
                } ?: return@launch
                val warmedChat = repository.sendBusyDecisionNow(threadId, messagesAtAbort, nextPrompt)
                // Finished before the commit so the committed state already carries the right
                // sending flag.
                val stillSending = finishOutgoingOperation()
                commitActiveThreadCandidate(warmedChat) { latest, committedChat ->
                    latest.applyChatThreadState(committedChat).copy(
                        transcriptMemory = latest.transcriptMemory.updateQuoteMessagesFrom(committedChat.items),
                        sending = stillSending,
                        banner = null,
                        skillState = ChatSkillUiState(),
                    )
                }
                tonePreSendAttemptStore?.clear(threadId)
            } catch (exception: Exception) {
                val stillSending = finishOutgoingOperation()
                updateChatState { latest ->
                    latest.copy(
                        sending = stillSending,
                        skillState = latest.skillState.copy(
                            pendingBusyPrompt = nextPrompt.copy(
                                actionInFlight = null,
                                errorText = safeChatFailureMessage(
                                    exception = exception,
                                    defaultMessage = "立即回复失败，请稍后重试。",
                                ),
                            ),
                        ),
                    )
                }
            }
        }
    }

    internal fun sendTextInternal(
        draftText: String,
        clientMessageId: String?,
        quote: ChatMessageQuote?,
        skipTone: Boolean = false,
    ): Job {
        // This snapshot fixes the threadId and is handed to the request. The later checks read the
        // live state instead.
        val snapshot = _state.value
        val threadId = snapshot.threadId.trim()
        if (threadId.isEmpty()) {
            logDebug("sendText blocked reason=thread_missing draftLength=${draftText.length}")
            val message = "当前聊天还没准备好，请稍后再试。"
            return completedJob(message)
        }
        if (draftText.isBlank()) {
            return Job().also { it.complete() }
        }
        if (_state.value.skillState.pendingBusyPrompt != null) {
            return completedJob(
                "请先处理上一条消息的发送选择。",
            )
        }
        // An open tone prompt blocks sending unless the caller chose to skip it. No message is
        // shown in that case.
        if (_state.value.tonePrompt != null && !skipTone) {
            return completedJob()
        }
        // A retry reuses its trimmed clientMessageId as the idempotency key. A null or blank id
        // gets a fresh attempt id.
        val messageAttemptId = clientMessageId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: repository.newMessageAttemptId()
        if (snapshot.skillState.isChatLocked) {
            logDebug("sendText blocked reason=chat_locked threadId=$threadId")
            val lockedMessage = snapshot.skillState.promptText ?: "现在先别继续发送消息。"
            return completedJob(lockedMessage)
        }
        beginOutgoingOperation()
        logDebug(
            "sendText start threadId=$threadId draftLength=${draftText.length} retry=${clientMessageId != null}",
        )
        updateChatState { latest ->
            if (latest.threadId.trim() != threadId) {
                latest
            } else {
                latest.copy(
                    errorText = null,
                    sending = hasActiveOutgoingOperations(),
                )
            }
        }
        // UNDISPATCHED runs sendTextRequest in this call up to its first suspension, so the
        // request starts before the Job is returned.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            sendTextRequest(
                draftText = draftText,
                skipTonePreSendCheck = skipTone,
                threadId = threadId,
                idempotencyKey = messageAttemptId,
                quotedMessage = quote,
                snapshot = snapshot,
            )
        }
    }

}
