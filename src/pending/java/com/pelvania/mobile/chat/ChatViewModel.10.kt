package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    private val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository?,
) : ViewModel() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     * Main.immediate starts each launch at once when the caller is already on the main thread, so
     * state updates are not deferred.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    fun saveSelectedMessagesAsFavorite(): Job {
        val snapshot = _state.value
        // Outside selection mode, or with nothing selected, this returns a finished job and
        // changes no state.
        if (!snapshot.selectionMode || snapshot.selectedMessageKeys.isEmpty()) {
            return completedJob()
        }
        return savePrivateSavedContentInternal(
            messageKeys = snapshot.selectedMessageKeys.toList(),
            exitSelectionAfterSave = true,
            saveAsNote = false,
            unsupportedMessage = "当前内容还不能收藏。",
            duplicateMessage = "这段聊天之前已经收藏过了。",
            successMessage = "已收藏这段聊天。",
        )
    }

    fun saveSelectedMessagesAsNote(): Job {
        val snapshot = _state.value
        if (!snapshot.selectionMode || snapshot.selectedMessageKeys.isEmpty()) {
            return completedJob()
        }
        return savePrivateSavedContentInternal(
            messageKeys = snapshot.selectedMessageKeys.toList(),
            exitSelectionAfterSave = true,
            saveAsNote = true,
            unsupportedMessage = "当前内容还不能生成小记。",
            duplicateMessage = "这段聊天之前已经生成过小记了。",
            successMessage = null,
        )
    }

    private fun savePrivateSavedContentInternal(
        messageKeys: List<String>,
        exitSelectionAfterSave: Boolean,
        saveAsNote: Boolean,
        unsupportedMessage: String,
        duplicateMessage: String,
        successMessage: String?,
    ): Job {
        // The snapshot is taken at call time. The repository gets these items and keys even if the
        // chat changes while the save runs.
        val snapshot = _state.value
        val requestThreadId = snapshot.threadId.trim()
        if (requestThreadId.isEmpty()) return completedJob()
        // Selection is checked against the loaded items by stable key. Keys with no matching item
        // drop out here, but the full key list still goes to the repository.
        val selectedMessages = snapshot.items.filter { item ->
            chatMessageStableKey(item) in messageKeys.toSet()
        }
        if (!canSaveMessagesAsPrivateContent(selectedMessages)) {
            return completedJob(unsupportedMessage)
        }
        // The saving flag is set before the launch and cleared on both the success and failure
        // paths. It never stays true after the job ends.
        updateChatState { current ->
            current.copy(
                isSavingPrivateContent = true,
                error = null,
            )
        }
        return scope.launch {
            try {
                val result = repository.saveMessagesAsPrivateContent(
                    requestThreadId,
                    snapshot.items,
                    messageKeys,
                    saveAsNote,
                )
                // A duplicate save is reported as an error and clears any status message. A note
                // save passes a null success message, so success shows no status either.
                updateChatState { current ->
                    current.copy(
                        isSavingPrivateContent = false,
                        selectionMode = if (exitSelectionAfterSave) false else current.selectionMode,
                        selectedMessageKeys = if (exitSelectionAfterSave) emptySet() else current.selectedMessageKeys,
                        error = if (result.alreadySaved) duplicateMessage else null,
                        statusMessage = if (result.alreadySaved) null else successMessage,
                    )
                }
            } catch (e: Exception) {
                updateChatState { current ->
                    current.copy(
                        isSavingPrivateContent = false,
                        error = e.message.orEmpty().ifBlank { "当前内容还不能收藏。" },
                    )
                }
            }
        }
    }

    private fun retryFailedMediaInternal(message: ChatMessageItem): Job {
        val snapshot = _state.value
        val requestThreadId = snapshot.threadId.trim()
        // Nothing is sent without a thread id or while the chat is locked. An already-completed
        // Job is returned, so callers can always join the result.
        if (requestThreadId.isEmpty() || snapshot.skillState.isChatLocked) return Job().apply { complete() }
        beginOutgoingOperation()
        updateChatState { current ->
            current.copy(error = null)
        }
        return scope.launch {
            try {
                val threadState = repository.retryFailedMedia(
                    requestThreadId,
                    snapshot.items,
                    message,
                ) { sentState ->
                    commitActiveThreadCandidate(sentState) { current, committedThreadState ->
                        current.copy(items = committedThreadState.messages)
                    }
                }
                // finishOutgoingOperation runs before the commit. When it reports idle,
                // inFlightOperations is forced to 0 rather than keeping the old count.
                val shouldFlushQueuedDraft = finishOutgoingOperation()
                commitActiveThreadCandidate(threadState) { current, commitProjectedThreadState ->
                    val hasActiveRequest = commitProjectedThreadState.mediatorSnapshot.activeLlmRequest != null
                    current.copy(
                        items = commitProjectedThreadState.messages,
                        inFlightOperations = if (shouldFlushQueuedDraft) 0 else current.inFlightOperations,
                        requestPhase = if (hasActiveRequest) ChatRequestPhase.SENT else ChatRequestPhase.IDLE,
                        queuedImageDraft = commitProjectedThreadState.queuedImageDraft,
                        busyDecisionPrompt = null,
                        error = null,
                    )
                }
            } catch (e: ChatBusyDecisionRequiredException) {
                // The thread is busy: ask the user how to proceed before anything else is sent.
                val prompt = buildPendingBusyPrompt(e)
                val becameIdle = finishOutgoingOperation()
                commitActiveThreadCandidate(e.state) { current, commitProjectedThreadState ->
                    current.copy(
                        items = commitProjectedThreadState.messages,
                        inFlightOperations = if (becameIdle) 0 else current.inFlightOperations,
                        busyDecisionPrompt = prompt,
                    )
                }
                logDebug("retryFailedMedia busy_decision kind=${message.kind} threadId=$requestThreadId")
                // Any queued media draft is flushed only after the busy prompt is stored, and only
                // if no operation is still in flight.
                flushQueuedMediaDraftIfIdle()
            } catch (e: ChatSendMediaException) {
                val becameIdle = finishOutgoingOperation()
                // The failed send carries its own thread state. Its messages, queued draft and
                // message are committed through commitActiveThreadMessages, keyed by that thread
                // id.
                commitActiveThreadMessages(
                    e.state.threadId,
                    { _ -> e.state.messages },
                    { current, committedMessages ->
                        current.copy(
                            items = committedMessages,
                            inFlightOperations = if (becameIdle) 0 else current.inFlightOperations,
                            queuedImageDraft = e.state.queuedImageDraft,
                            error = e.message,
                        )
                    },
                )
            } catch (e: Exception) {
                val becameIdle = finishOutgoingOperation()
                updateChatState { current ->
                    current.copy(
                        inFlightOperations = if (becameIdle) 0 else current.inFlightOperations,
                        requestPhase = if (current.activeLlmRequest != null) ChatRequestPhase.SENT else current.requestPhase,
                        error = openClawUserMessageFor(e),
                    )
                }
            }
        }
    }

    fun proposeCooldown(durationMinutes: Int): Job {
        // Without a pair-chat skill repository, cooldown actions do nothing and return a completed
        // Job.
        val repository = pairChatSkillRepository ?: return Job().apply { complete() }
        return scope.launch {
            try {
                // A failure sets only the error message. The mediator projection is applied only
                // on success.
                val snapshot = repository.proposeCooldown(durationMinutes)
                applyMediatorProjection(snapshot)
            } catch (e: Exception) {
                updateChatState { current ->
                    current.copy(error = e.message ?: "暂时无法发起升温回合计划。")
                }
            }
        }
    }

    fun decideCooldownProposal(proposalId: String, decision: String): Job {
        val repository = pairChatSkillRepository ?: return Job().apply { complete() }
        return scope.launch {
            try {
                val snapshot = repository.decideCooldownProposal(proposalId, decision)
                applyMediatorProjection(snapshot)
            } catch (e: Exception) {
                updateChatState { current ->
                    current.copy(error = e.message ?: "暂时无法处理升温回合计划。")
                }
            }
        }
    }

    fun updateCooldownReadyState(cooldownSessionId: String, readyToEnd: Boolean): Job {
        val repository = pairChatSkillRepository ?: return Job().apply { complete() }
        return scope.launch {
            try {
                val snapshot = repository.updateCooldownReadyState(cooldownSessionId, readyToEnd)
                applyMediatorProjection(snapshot)
            } catch (e: Exception) {
                updateChatState { current ->
                    current.copy(error = e.message ?: "暂时无法更新升温回合状态。")
                }
            }
        }
    }
}
