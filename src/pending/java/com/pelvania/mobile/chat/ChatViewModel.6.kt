package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.analytics.MobileAnalyticsTracker
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(
    internal val repository: ChatRepository,
    private val pelvaniaRepository: PairChatPelvaniaRepository?,
) : ViewModel() {
    /**
     * SupervisorJob keeps one failed send from cancelling sibling jobs. Main.immediate applies
     * state updates without redispatch when already on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private var activeMediaSendJob: Job? = null
    internal var activeMediaSendClientMessageId: String? = null
    private val pendingMediaDraftQueue = ArrayDeque<QueuedMediaDraft>()
    /**
     * Insertion order is preserved, so drafts iterate in the order they were first attempted.
     */
    private val failedMediaDrafts = linkedMapOf<String, ChatOutgoingMediaDraft>()

    fun sendMediaDraft(draft: ChatOutgoingMediaDraft): Job =
        sendMediaDraft(draft = draft, clientMessageId = null)

    private fun sendMediaDraft(
        draft: ChatOutgoingMediaDraft,
        clientMessageId: String?,
    ): Job {
        val current = _state.value
        val threadId = current.threadId.trim()
        if (threadId.isEmpty()) {
            logDebug("sendMediaDraft blocked reason=thread_missing kind=${draft.kind}")
            return completedJob("\u5f53\u524d\u804a\u5929\u8fd8\u6ca1\u51c6\u5907\u597d\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002")
        }
        // A null or blank id falls back to a freshly generated attempt id. For example, " "
        // becomes a new id.
        val normalizedAttemptId = clientMessageId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: repository.newMessageAttemptId()
        // The draft is kept under its attempt id on every path past the thread check, queued or
        // locked included. Only a successful send removes it.
        failedMediaDrafts[normalizedAttemptId] = draft
        // While another send is in flight, the draft is queued instead of sent concurrently. This
        // check comes before the chat-lock check, so a queued draft is not blocked by the lock
        // here.
        if (current.sending) {
            return enqueuePendingMediaDraft(
                threadId = threadId,
                currentItems = current.items,
                draft = draft,
                clientMessageId = normalizedAttemptId,
            )
        }
        if (current.skillState.isChatLocked) {
            logDebug("sendMediaDraft blocked reason=chat_locked kind=${draft.kind} threadId=$threadId")
            return completedJob(
                current.skillState.promptText
                    ?: "\u73b0\u5728\u5148\u522b\u7ee7\u7eed\u53d1\u9001\u6d88\u606f\u3002",
            )
        }
        beginOutgoingOperation()
        logDebug("sendMediaDraft start kind=${draft.kind} mimeType=${draft.mimeType} bytes=${draft.bytes.size} threadId=$threadId")
        updateChatState {
            it.copy(
                sending = true,
                error = "",
                systemEvent = null,
            )
        }
        // This is set before the local message and job exist so the progress callback's id check
        // already matches on the first upload update.
        activeMediaSendClientMessageId = normalizedAttemptId
        commitLocalOutgoingMessage(
            buildPendingMediaMessage(
                threadId = threadId,
                clientMessageId = normalizedAttemptId,
                draft = draft,
                currentState = current,
            ),
        )
        lateinit var mediaSendJob: Job
        // UNDISPATCHED runs the body on the caller's thread up to its first suspension, so
        // sendMedia starts before this function returns.
        mediaSendJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val threadState = repository.sendMedia(
                    threadId = threadId,
                    currentItems = current.items,
                    draft = draft,
                    clientMessageId = normalizedAttemptId,
                ) { uploadedState ->
                    if (activeMediaSendClientMessageId == normalizedAttemptId) {
                        commitActiveThreadCandidate(uploadedState) { state, _ -> state }
                    }
                }
                // The result becomes the sending flag, so the spinner stays on while other
                // outgoing operations remain.
                val stillActive = finishOutgoingOperation()
                commitActiveThreadCandidate(
                    threadState = threadState,
                    publish = { state, _ ->
                        state.copy(
                            sending = stillActive,
                            error = "",
                        )
                    },
                )
                failedMediaDrafts.remove(normalizedAttemptId)
                logDebug("sendMediaDraft success kind=${draft.kind} threadId=$threadId")
                MobileAnalyticsTracker.chatMessageSent(draft.kind)
                flushQueuedMediaDraftIfIdle()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ChatBusyDecisionRequiredException) {
                val pendingBusyPrompt = buildPendingBusyPrompt(error)
                val stillActive = finishOutgoingOperation()
                commitActiveThreadCandidate(
                    threadState = error.state,
                    publish = { state, _ ->
                        state.copy(
                            sending = stillActive,
                            pendingBusyPrompt = pendingBusyPrompt,
                            error = "",
                        )
                    },
                )
                logDebug("sendMediaDraft busy_decision kind=${draft.kind} threadId=$threadId")
                flushQueuedMediaDraftIfIdle()
            } catch (error: ChatSendMediaException) {
                val stillActive = finishOutgoingOperation()
                // This exception carries the thread state with the failed message, and that state
                // replaces the thread's messages wholesale.
                commitActiveThreadMessages(
                    threadId = error.state.threadId,
                    commit = { error.state },
                    publish = { state, _ ->
                        state.copy(
                            sending = stillActive,
                            error = error.message.orEmpty(),
                        )
                    },
                )
                logDebug("sendMediaDraft failed kind=${draft.kind} threadId=$threadId message=${error.message}")
                flushQueuedMediaDraftIfIdle()
            } catch (error: Exception) {
                val stillActive = finishOutgoingOperation()
                // A generic exception carries no thread state, so the local pending message is
                // marked failed directly.
                ensureLocalMediaMessageFailed(threadId, normalizedAttemptId, draft)
                updateChatState {
                    it.copy(
                        sending = stillActive,
                        error = error.message.orEmpty(),
                    )
                }
                logDebug("sendMediaDraft exception kind=${draft.kind} threadId=$threadId message=${error.message}")
                flushQueuedMediaDraftIfIdle()
            } finally {
                // Clear the active markers only if no newer send has replaced this job.
                if (activeMediaSendJob === mediaSendJob) {
                    activeMediaSendJob = null
                    activeMediaSendClientMessageId = null
                }
            }
        }
        // This is assigned after launch returns; the finally block compares identity with it so an
        // older job cannot clear a newer job's markers.
        activeMediaSendJob = mediaSendJob
        return mediaSendJob
    }

    private fun enqueuePendingMediaDraft(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        draft: ChatOutgoingMediaDraft,
        clientMessageId: String?,
    ): Job {
        val normalizedAttemptId = clientMessageId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: repository.newMessageAttemptId()
        failedMediaDrafts[normalizedAttemptId] = draft
        logDebug("sendMediaDraft queued_pending kind=${draft.kind} threadId=$threadId")
        commitLocalOutgoingMessage(
            buildPendingMediaMessage(
                threadId = threadId,
                clientMessageId = normalizedAttemptId,
                draft = draft,
                currentState = _state.value,
            ),
        )
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val pendingDraft = repository.preparePendingMedia(
                    threadId = threadId,
                    currentItems = currentItems,
                    draft = draft,
                    clientMessageId = normalizedAttemptId,
                )
                // The queue stores the id returned by preparePendingMedia, which is not
                // necessarily normalizedAttemptId.
                pendingMediaDraftQueue.addLast(
                    QueuedMediaDraft(
                        threadId = threadId,
                        draft = draft,
                        clientMessageId = pendingDraft.clientMessageId,
                    ),
                )
                commitActiveThreadCandidate(
                    threadState = pendingDraft.state,
                    publish = { state, _ ->
                        state.copy(
                            sending = state.threadId.trim().isNotEmpty(),
                            error = "",
                        )
                    },
                )
                logDebug("sendMediaDraft queued_visible kind=${draft.kind} threadId=$threadId clientMessageId=${pendingDraft.clientMessageId}")
                // Flushing here lets the queued draft start if nothing is sending by the time
                // preparation finishes.
                flushQueuedMediaDraftIfIdle()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensureLocalMediaMessageFailed(
                    threadId = threadId,
                    clientMessageId = normalizedAttemptId,
                    draft = draft,
                )
                // A failed preparation clears sending outright, without consulting
                // finishOutgoingOperation.
                updateChatState {
                    it.copy(
                        sending = false,
                        error = error.message.orEmpty(),
                    )
                }
                logDebug("sendMediaDraft queue_prepare_failed kind=${draft.kind} threadId=$threadId message=${error.message}")
            }
        }
    }

    private fun runSharedChatTool(
        operation: suspend (PairChatPelvaniaRepository) -> Unit,
    ): Job {
        // Without a pelvania repository the call ends immediately with a user-facing error.
        val boundPelvaniaRepository = pelvaniaRepository
            ?: return completedJob("\u5f53\u524d\u65e0\u6cd5\u8fde\u63a5\u8046\u4f34\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002")
        val currentThreadId = _state.value.threadId.trim()
        // An empty thread id ends silently, leaving state untouched.
        if (currentThreadId.isEmpty()) {
            return completedJob()
        }
        updateChatState {
            it.copy(
                sharedChatToolRunning = true,
                error = "",
                systemEvent = null,
            )
        }
        return scope.launch {
            try {
                operation(boundPelvaniaRepository)
                updateChatState {
                    it.copy(
                        sharedChatToolRunning = false,
                        error = "",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Tool failures surface as a system event rather than as error. A blank message
                // yields no event at all.
                updateChatState {
                    it.copy(
                        sharedChatToolRunning = false,
                        error = "",
                        systemEvent = error.message
                            ?.trim()
                            ?.takeIf(String::isNotEmpty)
                            ?.let { text ->
                                ChatUiSystemEvent(
                                    kind = ChatUiSystemEventKind.SharedChatToolFeedback,
                                    content = text,
                                )
                            },
                    )
                }
            }
        }
    }
}
