package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    private lateinit var scope: CoroutineScope
    private val _state = MutableStateFlow(ChatUiState())
    private val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private lateinit var repository: ChatRepository

    @Volatile
    private var realtimeSurfaceActive: Boolean = false
    private var silentRefreshJob: Job? = null
    private var lastSilentRefreshThreadId: String? = null
    private var lastSilentRefreshStartedAtMs: Long = 0L

    fun refreshActiveThreadSilently(
        force: Boolean,
        onCompleted: (Boolean) -> Unit
    ): Job {
        if (!realtimeSurfaceActive) {
            onCompleted(false)
            return completedJob()
        }
        val current = _state.value
        val targetThreadId = current.threadId.trim()
        // A refresh is not started while a send is in progress unless it is forced.
        if (targetThreadId.isEmpty() || (!force && current.sending)) {
            onCompleted(false)
            return completedJob()
        }
        val currentJob = silentRefreshJob
        if (
            !force &&
            currentJob?.isActive == true &&
            lastSilentRefreshThreadId == targetThreadId
        ) {
            onCompleted(false)
            // Hands back the running job so the caller can wait on it. This call still reports
            // false; the running job reports its own result later.
            return currentJob
        }
        // Example: if the last refresh started at 10_000 ms, a call at 11_200 is skipped and a
        // call at 11_500 runs.
        val now = System.currentTimeMillis()
        // Skip a repeated refresh of the same thread started less than 1.5 s ago.
        if (
            !force &&
            lastSilentRefreshThreadId == targetThreadId &&
            now - lastSilentRefreshStartedAtMs < 1_500L
        ) {
            onCompleted(false)
            return completedJob()
        }

        val job = scope.launch {
            // Kept so the finally block can compare it by identity against silentRefreshJob.
            val currentJob = coroutineContext[Job]
            var refreshed = false
            // The thread and start time are recorded when the coroutine starts, so the 1.5 s
            // window below counts from then.
            lastSilentRefreshThreadId = targetThreadId
            lastSilentRefreshStartedAtMs = System.currentTimeMillis()
            try {
                val refreshedThread = repository.loadThread(targetThreadId)
                val committedThread = commitActiveThreadCandidate(refreshedThread) { stateSnapshot, resolved ->
                    mergeResolvedThreadIntoState(
                        stateSnapshot = stateSnapshot,
                        resolved = resolved,
                        clearSelection = false,
                        selectedMessageKeys = stateSnapshot.selectedMessageKeys,
                        clearLoadError = true
                    )
                }
                // When nothing was committed, the follow-up steps are skipped and the refresh
                // reports false.
                if (committedThread != null) {
                    ensureRealtimeLoop(committedThread.threadId)
                    enqueueVisibleReadSync(committedThread.threadId)
                    // Failures of these follow-up steps don't fail the refresh.
                    runCatching { refreshMediatorProjection() }
                    runCatching { recoverToneIntent(targetThreadId) }
                    refreshed = true
                    logDebug("refreshActiveThreadSilently success threadId=$targetThreadId")
                }
            } catch (error: Exception) {
                logDebug("refreshActiveThreadSilently failed threadId=$targetThreadId message=${error.message}")
            } finally {
                // Runs on success, failure and cancellation alike. It reports true only when a
                // thread was committed and its follow-ups ran.
                onCompleted(refreshed)
                // Clear the field only if it still holds this coroutine. A forced refresh may have
                // replaced it with a newer job, and clearing that one would let a later non-forced
                // call start a duplicate.
                if (silentRefreshJob === currentJob) {
                    silentRefreshJob = null
                }
            }
        }
        // A forced call replaces the tracked job without cancelling the previous one, so both may
        // run.
        silentRefreshJob = job
        return job
    }

    fun recallMessage(message: ChatMessageItem): Job {
        val current = _state.value
        val threadId = current.threadId.trim()
        if (threadId.isEmpty() || current.sending || current.skillState.isChatLocked()) {
            // A blocked recall finishes at once and sets no message.
            val job: CompletableJob = Job()
            job.complete()
            return job
        }
        val selfParticipantId = current.currentAccountId
        if (!isOwnMessage(message, selfParticipantId)) {
            return completedJob("当前只支持撤回自己发出的消息。")
        }
        if (message.sendState != "sent") {
            return completedJob("只能撤回已经成功发出的消息。")
        }
        return scope.launch {
            try {
                val refreshedThread = repository.recallMessage(
                    threadId = threadId,
                    currentContactItems = current.items,
                    messageId = message.messageId
                )
                commitActiveThreadCandidate(refreshedThread) { stateSnapshot, resolved ->
                    stateSnapshot.copy(
                        threadId = resolved.threadId,
                        headline = resolved.summary.headline,
                        selectionMode = false,
                        selectedMessageKeys = emptySet(),
                        loadError = null,
                        sendError = null,
                        realtimePlan = resolved.realtimePlan,
                        selfParticipantId = resolved.selfParticipantId ?: stateSnapshot.currentAccountId,
                        lineageParticipants = resolved.lineageParticipants,
                        activeCallSession = resolved.activeCallSession,
                        callActionError = null
                    )
                }
            } catch (error: Exception) {
                updateChatState {
                    it.copy(sendError = error.message ?: "撤回消息失败。")
                }
            }
        }
    }

    fun deleteMessageLocally(message: ChatMessageItem): Job {
        val snapshot = _state.value
        val threadId = snapshot.threadId.trim()
        if (threadId.isEmpty() || !canDeleteMessageLocally(message)) {
            return completedJob()
        }
        return scope.launch {
            commitActiveThreadMessages(
                threadId = threadId,
                commit = {
                    repository.hideMessageLocally(
                        threadId = threadId,
                        messageId = message.messageId
                    )
                },
                publish = { stateSnapshot, committedThread ->
                    stateSnapshot.copy(
                        selectedMessageKeys = emptySet(),
                        selectionMode = false,
                        notice = NoticeState(
                            message = chatDeleteNoticeMessage(committedThread),
                            messageId = stateSnapshot.notice.messageId + 1
                        ),
                        sendError = null
                    )
                }
            )
        }
    }

    fun deleteSelectedMessagesLocally(): Job {
        val snapshot = _state.value
        val threadId = snapshot.threadId.trim()
        // Deleting requires selection mode and at least one selected key.
        if (!snapshot.selectionMode || threadId.isEmpty() || snapshot.selectedMessageKeys.isEmpty()) {
            return completedJob()
        }
        return scope.launch {
            commitActiveThreadMessages(
                threadId = threadId,
                commit = {
                    repository.hideMessagesLocally(
                        threadId = threadId,
                        messageIds = snapshot.items.selectedPersistedMessageIds(snapshot.selectedMessageKeys).toSet()
                    )
                },
                publish = { stateSnapshot, committedThread ->
                    stateSnapshot.copy(
                        selectedMessageKeys = emptySet(),
                        selectionMode = false,
                        notice = NoticeState(
                            message = chatDeleteNoticeMessage(committedThread),
                            messageId = stateSnapshot.notice.messageId + 1
                        ),
                        sendError = null
                    )
                }
            )
        }
    }

    fun saveMessageAsFavorite(message: ChatMessageItem): Job {
        // A message without a stable key cannot be saved, so the call ends here with no message.
        val key = chatMessageStableKey(message) ?: return completedJob()
        return savePrivateSavedContentInternal(
            listOf(key),
            false,
            saveAsNote = false,
            unsupportedMessage = "当前内容还不能收藏。",
            duplicateMessage = "这段聊天之前已经收藏过了。",
            successMessage = "已收藏这段聊天。"
        )
    }

    fun saveMessageAsNote(message: ChatMessageItem): Job {
        val key = chatMessageStableKey(message) ?: return completedJob()
        return savePrivateSavedContentInternal(
            listOf(key),
            false,
            saveAsNote = true,
            unsupportedMessage = "当前内容还不能生成小记。",
            duplicateMessage = "这段聊天之前已经生成过小记了。",
            successMessage = null
        )
    }
}
