package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(
    private val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository? = null,
    private val pelvaniaRepository: PairChatPelvaniaRepository? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(
        ChatUiState(
            currentAccountId = repository.currentAccountId().ifBlank { null },
        ),
    )
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    /**
     * SupervisorJob keeps one failed launch from cancelling sibling work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var silentRefreshJob: Job? = null
    @Volatile
    private var realtimeSurfaceActive = false
    private val messageStateCommitLock = Any()
    private val decisionWheelAnimationInFlightKeys = mutableSetOf<String>()

    fun chooseAftercare(aftercareId: String, choice: String): Job {
        // Without a skill repository an already-completed Job is returned, so callers can join
        // unconditionally.
        val skillRepository = pairChatSkillRepository ?: return Job().apply { complete() }
        return scope.launch {
            try {
                val snapshot = skillRepository.submitAftercareChoice(aftercareId, choice)
                applyMediatorProjection(snapshot)
            } catch (error: Exception) {
                updateChatState { current ->
                    current.copy(
                        isSending = false,
                        errorText = error.message ?: "教练依然需要在聊天中支持你这一次。",
                    )
                }
            }
        }
    }

    fun consumeRealtimeOnce() = scope.launch {
        if (!realtimeSurfaceActive) return@launch
        consumeRealtimeOnceInternal()
    }

    fun consumeDecisionWheelAnimation(pointer: DecisionWheelAnimationPointer) = scope.launch {
        if (!realtimeSurfaceActive) return@launch
        val targetThreadId = pointer.threadId.trim()
        if (targetThreadId.isBlank()) return@launch
        val activeThreadId = synchronized(messageStateCommitLock) {
            _state.value.threadId.trim()
        }
        // Animations are only authorized for the thread currently shown, compared after trimming
        // both ids.
        if (activeThreadId != targetThreadId) return@launch
        val animationKey = decisionWheelAnimationUiKey(pointer)
        // Every colon-separated part of the key must be non-empty; a pointer yielding any empty
        // part is dropped before it can be marked in flight.
        if (animationKey.split(":").any { it.isEmpty() }) return@launch
        // The check and the add share one lock, so of two concurrent calls with the same key only
        // one proceeds. The add returns false when the key is already in flight, and keys already
        // applied are never re-run.
        val startedInFlight = synchronized(messageStateCommitLock) {
            if (animationKey in _state.value.decisionWheelAnimationKeys) return@synchronized false
            decisionWheelAnimationInFlightKeys.add(animationKey)
        }
        if (!startedInFlight) return@launch

        try {
            val localSnapshot = synchronized(messageStateCommitLock) { _state.value }
            var authorizedPointer = authorizeForAnimation(
                pointer = pointer,
                targetThreadId = targetThreadId,
                state = localSnapshot,
            )
            if (authorizedPointer == null) {
                // The local snapshot may be stale: refresh the thread once and authorize again.
                refreshActiveThreadSilently(true).join()
                // The surface may have gone inactive during the refresh, and deactivation has
                // already cleared the runtime animation state, so nothing may be recorded after
                // that.
                if (!realtimeSurfaceActive) return@launch
                val refreshedSnapshot = synchronized(messageStateCommitLock) { _state.value }
                authorizedPointer = authorizeForAnimation(
                    pointer = pointer,
                    targetThreadId = targetThreadId,
                    state = refreshedSnapshot,
                )
            }
            if (authorizedPointer != null) {
                updateDecisionWheelAnimationKey(
                    threadId = targetThreadId,
                    messageId = authorizedPointer.pointer.messageId,
                    selectedAccountId = authorizedPointer.pointer.selectedAccountId,
                )
            }
        } finally {
            // The key is released on every exit, including early returns and cancellation, so a
            // later pointer with the same key can try again.
            synchronized(messageStateCommitLock) {
                decisionWheelAnimationInFlightKeys.remove(animationKey)
            }
        }
    }

    private fun authorizeForAnimation(
        pointer: DecisionWheelAnimationPointer,
        targetThreadId: String,
        state: ChatUiState,
    ) = authorizeDecisionWheelAnimation(
        pointer = pointer,
        items = state.items,
        spaceId = state.skillState.spaceId.trim().ifEmpty {
            // The space id is taken from the skill state first, then the relationship space, then
            // the pelvania repository, and finally falls back to an empty string.
            repository.currentRelationshipSpaceId()?.trim()?.takeIf { it.isNotEmpty() }
                ?: pelvaniaRepository?.currentSpaceId()
                ?: ""
        },
        threadId = targetThreadId,
        currentAccountId = state.currentAccountId ?: repository.currentAccountId(),
        currentEndpointId = repository.currentEndpointId().orEmpty(),
    )

    fun setRealtimeSurfaceActive(active: Boolean) {
        // Repeated calls with the same value are no-ops, so loops are not restarted or stopped
        // twice.
        if (realtimeSurfaceActive == active) return
        realtimeSurfaceActive = active
        // Deactivation drops all decision-wheel runtime state and background work, so nothing from
        // the old surface commits later.
        if (!active) {
            synchronized(messageStateCommitLock) {
                decisionWheelAnimationInFlightKeys.clear()
            }
            updateChatState { current -> current.withoutDecisionWheelAnimationRuntimeState() }
            stopRealtimeLoop()
            stopReadSync()
            silentRefreshJob?.cancel()
            silentRefreshJob = null
        } else {
            val threadId = synchronized(messageStateCommitLock) {
                _state.value.threadId
            }
            ensureRealtimeLoop(threadId)
        }
    }

    internal fun cancelSessionWork() {
        if (realtimeSurfaceActive) {
            setRealtimeSurfaceActive(false)
        }
        // The loops are stopped even when the surface was already inactive. After the scope is
        // cancelled, later launches never run.
        stopRealtimeLoop()
        stopReadSync()
        scope.cancel()
    }

    override fun onCleared() {
        cancelSessionWork()
        super.onCleared()
    }

    private fun beginBusy() {
        updateChatState { current ->
            current.copy(
                isSending = true,
                isWaitingForReply = true,
                errorText = null,
            )
        }
    }

    private fun restoreMirroredLastThreadState(): ChatThreadState? =
        repository.mirroredThreadId()?.let(::restoreMirroredThreadState)

    private fun restoreMirroredThreadState(threadId: String): ChatThreadState? {
        // A mirror with no items counts as absent: nothing is published and null is returned.
        val threadState = repository.restoreMirroredThread(threadId)?.takeIf { it.items.isNotEmpty() }
            ?: return null
        publishThreadState(threadState)
        return threadState
    }

    private fun publishThreadState(
        threadState: ChatThreadState?,
        resetChatSurface: Boolean = true,
    ): ChatThreadState? {
        val draftEntries = if (resetChatSurface) {
            readDraftJarEntries(threadState?.threadId.orEmpty())
        } else {
            emptyList()
        }
        var publishedState: ChatThreadState? = null
        updateChatState { current ->
            val restoredState = threadState?.toChatUiStateFields(
                existingItems = if (resetChatSurface) emptyList() else current.items,
            )
            publishedState = restoredState
            val restoredThreadId = restoredState?.threadId.orEmpty()
            current.copy(
                activeAccountId = restoredThreadId.takeIf { it.isNotBlank() },
                activeConversationAccountId = restoredState?.activeConversationAccountId,
                threadId = restoredThreadId,
                items = when {
                    restoredState != null -> restoredState.items
                    resetChatSurface -> emptyList()
                    else -> current.items
                },
                draftJarEntries = when {
                    resetChatSurface -> draftEntries
                    draftEntries.isNotEmpty() -> draftEntries
                    else -> current.draftJarEntries
                },
                phase = restoredState?.phase ?: current.phase,
                errorText = restoredState?.errorText,
                isSending = restoredState?.isSending ?: if (resetChatSurface) false else current.isSending,
                isWaitingForReply = restoredState?.isWaitingForReply ?: if (resetChatSurface) false else current.isWaitingForReply,
                hasMoreMessages = restoredState?.hasMoreMessages ?: false,
                totalMessageCount = restoredState?.totalMessageCount ?: current.totalMessageCount.takeIf { !resetChatSurface && it > 0 },
                isLoadingMoreMessages = false,
                peerReadMarker = restoredState?.peerReadMarker ?: if (resetChatSurface) null else current.peerReadMarker,
                pendingInviteToken = restoredState?.pendingInviteToken,
                pendingInviteExpiresAt = restoredState?.pendingInviteExpiresAt,
                pendingInviteEndpointLabel = restoredState?.pendingInviteEndpointLabel,
                decisionWheelAnimationKeys = when {
                    resetChatSurface -> emptySet()
                    // Applied keys survive only a non-reset publish of the same non-blank thread.
                    restoredThreadId.isNotBlank() && restoredThreadId == current.threadId -> current.decisionWheelAnimationKeys
                    else -> emptySet()
                },
                decisionWheelAnimationPendingKeys = when {
                    resetChatSurface -> emptySet()
                    restoredThreadId.isNotBlank() && restoredThreadId == current.threadId -> current.decisionWheelAnimationPendingKeys
                    else -> emptySet()
                },
                skillState = restoredState?.skillState ?: if (resetChatSurface) ChatSkillUiState() else current.skillState,
            )
        }
        // The loops start from the state actually published. A null thread state passes an empty
        // id.
        restartRealtimeLoop(publishedState?.threadId.orEmpty())
        enqueueVisibleReadSync(publishedState?.threadId.orEmpty())
        return publishedState
    }

    private suspend fun resolvePelvaniaCommandThreadId(): String? {
        val currentThreadId = _state.value.threadId.trim()
        if (currentThreadId.isNotEmpty()) return currentThreadId

        val restoredState = repository.restoreLastThread() ?: return null
        // Restoring for a command does not reset the surface, so current items and drafts are
        // kept.
        val publishedState = publishThreadState(restoredState, false) ?: return null
        // A failed mediator refresh is ignored, and the restored thread id is still returned.
        runCatching { refreshMediatorProjection() }
        return publishedState.threadId.trim().takeIf { it.isNotEmpty() }
    }
}
