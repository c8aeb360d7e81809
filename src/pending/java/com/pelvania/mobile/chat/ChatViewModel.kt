package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(
    private val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository? = null,
    private val pairChatInteractionRepository: PairChatInteractionRepository? = null,
    private val pairChatDraftJarRepository: PairChatDraftJarRepository? = null,
    private val pelvaniaRepository: PairChatPelvaniaRepository? = null,
    private val coReadingRepository: CoReadingRepository? = null,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val partnerInteractionSendTimeoutMs: Long = 15_000L,
    private val partnerInteractionRecoveryRefreshTimeoutMs: Long = 5_000L,
    private val beforeCanonicalAgentTurnCommit: () -> Unit = {},
    private val afterCanonicalAgentTurnCommit: () -> Unit = {},
    private val beforeRealtimeMessageCommit: () -> Unit = {},
    private val beforePendingMessageCommit: () -> Unit = {},
    private val beforeComposerStateCommit: () -> Unit = {},
    private val tonePreSendRepository: TonePreSendRepository? = null,
    private val tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
    private val decisionWheelClientMessageIdFactory: () -> String = { UUID.randomUUID().toString() }
) : ViewModel() {
    // SupervisorJob keeps one failed launch from cancelling the scope, so sibling jobs keep
    // running after a failed refresh.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _state = MutableStateFlow(
        ChatUiState(
            currentAccountId = repository.currentAccountId()
        )
    )
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private var historyLoadJob: Job? = null
    private var activeThreadNextCursor: String? = null
    private var realtimeJob: Job? = null
    private var readSyncJob: Job? = null
    private var silentRefreshJob: Job? = null
    private var lastSilentRefreshStartedAtMs = 0L
    private var lastSilentRefreshThreadId: String? = null
    private val optimisticMessageMerger = ChatRealtimeMerger()

    // Written and read from different threads; volatile makes each change visible without taking
    // the commit lock.
    @Volatile
    private var realtimeSurfaceActive = true

    private val pendingMediaDraftQueue = ArrayDeque<QueuedMediaDraft>()
    private val failedMediaDrafts = mutableMapOf<String, ChatOutgoingMediaDraft>()
    private var activeMediaSendClientMessageId: String? = null
    private var activeMediaSendJob: Job? = null
    private var activeOutgoingOperationCount = 0
    private val messageStateCommitLock = Any()
    private val decisionWheelAnimationInFlightKeys = mutableSetOf<String>()

    // Applies the transform and publishes the result under the message commit lock.
    private fun updateChatState(transform: (ChatUiState) -> ChatUiState): ChatUiState {
        // Read, transform and write happen under one lock, so two commits made through this method
        // cannot both start from the same old value and drop each other's change.
        return synchronized(messageStateCommitLock) {
            val updated = transform(_state.value)
            _state.value = updated
            updated
        }
    }

    fun restoreLastThread(): Job {
        return scope.launch {
            val seedState = restoreMirroredLastThreadState()
            // A mirrored seed is already on screen, so the busy state is shown only when there is
            // nothing to display.
            if (seedState == null) {
                beginBusy()
            }
            try {
                val last = repository.restoreLastThread()
                publishThreadState(last)
                refreshMediatorProjection()
                // An empty id is passed when no last thread was restored.
                recoverToneIntent(last?.threadId ?: "")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // With a mirrored seed the failure is only logged, and the restored thread stays
                // visible instead of an error.
                if (seedState == null) {
                    fail(error)
                } else {
                    logDebug(
                        "restoreLastThread kept mirrored thread after refresh failure " +
                            "message=${error.message}"
                    )
                }
            }
        }
    }

    suspend fun loadRelationshipRingHistorySnapshot(): List<ChatMessageItem> {
        // Runs the repository load on the view model dispatcher rather than the caller's context.
        return withContext(dispatcher) {
            repository.loadRelationshipRingHistorySnapshot()
        }
    }

    fun refresh(threadId: String): Job {
        val normalizedThreadId = threadId.trim()
        // A blank id clears the thread and stops realtime and read sync. hasUnsentChanges still
        // reflects in-flight sends.
        if (normalizedThreadId.isEmpty()) {
            stopRealtimeLoop()
            stopReadSync()
            activeThreadNextCursor = null
            updateChatState {
                ChatUiState(
                    currentAccountId = repository.currentAccountId(),
                    hasUnsentChanges = hasActiveOutgoingOperations()
                )
            }
            // Returns an already completed Job, so callers can join or cancel it the same way as a
            // launched refresh.
            return Job().apply { complete() }
        }

        return scope.launch {
            val seedState = restoreMirroredThreadState(normalizedThreadId)
            if (seedState == null) {
                beginBusy()
            }
            try {
                val loaded = repository.loadThread(normalizedThreadId)
                publishThreadState(loaded)
                refreshMediatorProjection()
                recoverToneIntent(normalizedThreadId)
            } catch (error: Exception) {
                // Same rule as restoreLastThread: fail only when no mirrored state was shown.
                if (seedState == null) {
                    fail(error)
                } else {
                    logDebug(
                        "refresh kept mirrored thread after reload failure " +
                            "threadId=$normalizedThreadId message=${error.message}"
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "ChatViewModel"
        private const val REALTIME_POLL_INTERVAL_MS = 120L
        private const val REALTIME_EMPTY_BACKOFF_MS = 300L
        private const val REALTIME_FAILURE_BACKOFF_MS = 1_000L
        private const val SILENT_REFRESH_DEBOUNCE_MS = 1_500L
    }
}
