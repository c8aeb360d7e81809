package com.pelvania.mobile.chat

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.analytics.MobileAnalyticsTracker
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import com.pelvania.mobile.releaseUiFailureMessage
import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every optional repository may be null, and each feature that needs one then returns a completed
 * job, usually with a user-facing error. The hook lambdas default to no-ops;
 * beforeComposerStateCommit runs inside the state lock in updateComposerText and
 * beforeRealtimeMessageCommit runs just before a polled realtime result is committed.
 * decisionWheelClientMessageIdFactory supplies the request id when createDecisionWheel is called
 * without one, and a blank result from it aborts the wheel.
 */
class ChatViewModel internal constructor(
    internal val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository? = null,
    private val pairChatInteractionRepository: PairChatInteractionRepository? = null,
    private val pairChatDraftJarRepository: PairChatDraftJarRepository? = null,
    private val pelvaniaRepository: PairChatPelvaniaRepository? = null,
    private val coReadingRepository: CoReadingRepository? = null,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    internal val partnerInteractionSendTimeoutMs: Long = 15_000L,
    internal val partnerInteractionRecoveryRefreshTimeoutMs: Long = 5_000L,
    private val beforeCanonicalAgentTurnCommit: () -> Unit = {},
    private val afterCanonicalAgentTurnCommit: () -> Unit = {},
    private val beforeRealtimeMessageCommit: () -> Unit = {},
    internal val beforePendingMessageCommit: () -> Unit = {},
    private val beforeComposerStateCommit: () -> Unit = {},
    internal val tonePreSendRepository: TonePreSendRepository? = null,
    internal val tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
    private val decisionWheelClientMessageIdFactory: () -> String = { UUID.randomUUID().toString() }
) : ViewModel() {
    // A separate scope with a SupervisorJob, so one failed child coroutine does not cancel its
    // siblings; cancelSessionWork cancels it, after which launches on it start already cancelled.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    // Seeded only with the current account id; everything else starts at the ChatUiState defaults
    // until a thread is published.
    internal val _state = MutableStateFlow(
        ChatUiState(
            currentAccountId = repository.currentAccountId()
        )
    )

    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    // The single in-flight older-page load; loadOlderMessages hands back this job instead of
    // starting a second load while it is active.
    private var historyLoadJob: Job? = null

    // Cursor for the next older page; null or blank means no more history, which is what
    // hasMoreHistory reports, and a refresh with a blank thread id resets it.
    internal var activeThreadNextCursor: String? = null

    // The polling loop started by restartRealtimeLoop; at most one runs because every restart
    // cancels the previous job first.
    private var realtimeJob: Job? = null

    // Only the latest read sync is kept; enqueueVisibleReadSync cancels the previous job before
    // starting a new one.
    private var readSyncJob: Job? = null

    // Lets refreshActiveThreadSilently return the running job for the same thread instead of
    // launching a duplicate refresh.
    private var silentRefreshJob: Job? = null

    // Start time and thread of the last silent refresh, written when its coroutine starts and used
    // for the 1.5 s debounce of unforced refreshes.
    private var lastSilentRefreshStartedAtMs = 0L

    private var lastSilentRefreshThreadId: String? = null

    internal val optimisticMessageMerger = ChatRealtimeMerger()

    // Volatile because it is written from UI calls and read inside coroutines on the injected
    // dispatcher; false stops polling, read sync and animation authorization.
    @Volatile

    private var realtimeSurfaceActive = true

    // FIFO of media drafts that arrived while another send was in progress; a draft is appended
    // only after the repository has prepared its pending state, and flushQueuedMediaDraftIfIdle
    // removes the head one at a time.
    private val pendingMediaDraftQueue = ArrayDeque<QueuedMediaDraft>()

    // Drafts keyed by client message id, recorded as soon as a media send starts so
    // retryFailedMessage can resend the same bytes under the same id; removed on success or
    // cancel.
    private val failedMediaDrafts = mutableMapOf<String, ChatOutgoingMediaDraft>()

    // Client id and job of the media upload currently running; the upload callback and
    // cancelPendingMedia compare against these, and only the job that set them clears them.
    internal var activeMediaSendClientMessageId: String? = null

    private var activeMediaSendJob: Job? = null

    // Number of outgoing operations that have begun but not finished; each beginOutgoingOperation
    // must be paired with one finishOutgoingOperation, and the sending flag is derived from
    // whether it is above zero.
    private var activeOutgoingOperationCount = 0

    // Guards every state commit and the decision wheel in-flight key set; synchronized blocks on
    // it are reentrant, so a transform may call updateChatState again on the same thread.
    private val messageStateCommitLock = Any()

    // Animation keys being authorized right now, guarded by the commit lock, so the same pointer
    // is not processed twice at once.
    private val decisionWheelAnimationInFlightKeys = mutableSetOf<String>()

    // Applies the transform and publishes the result under the message commit lock.
    internal fun updateChatState(transform: (ChatUiState) -> ChatUiState): ChatUiState {
        // The transform receives the latest published value while the lock is held, so it must not
        // suspend and should stay short; the returned value is what was published.
        return synchronized(messageStateCommitLock) {
            val updated = transform(_state.value)
            _state.value = updated
            updated
        }
    }

    // With a non-empty mirrored copy the thread shows at once and no busy state is set, so a
    // failed network reload only logs; without one the view shows busy and a failure goes to
    // fail(). CancellationException is rethrown so cancellation is not reported as a load error.
    fun restoreLastThread(): Job {
        return scope.launch {
            val seedState = restoreMirroredLastThreadState()
            if (seedState == null) {
                beginBusy()
            }
            try {
                val last = repository.restoreLastThread()
                // Publishing also restarts the realtime loop and queues read sync for the loaded
                // thread before the mediator projection and tone recovery run.
                publishThreadState(last)
                refreshMediatorProjection()
                // With no restored thread the id is empty, and recoverToneIntent then rejects any
                // stored card after its lookup instead of applying it.
                recoverToneIntent(last?.threadId ?: "")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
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

    // Runs on the injected dispatcher and returns the repository's items without touching the
    // published state.
    suspend fun loadRelationshipRingHistorySnapshot(): List<ChatMessageItem> {
        return withContext(dispatcher) {
            repository.loadRelationshipRingHistorySnapshot()
        }
    }

    // A blank id clears the chat surface: both loops stop, the cursor resets and the state is
    // replaced by a fresh one that keeps only the account and whether outgoing work is still
    // running. The returned job is already complete so callers can join it uniformly.
    fun refresh(threadId: String): Job {
        val normalizedThreadId = threadId.trim()
        if (normalizedThreadId.isEmpty()) {
            stopRealtimeLoop()
            stopReadSync()
            activeThreadNextCursor = null
            updateChatState {
                ChatUiState(
                    currentAccountId = repository.currentAccountId(),
                    sending = hasActiveOutgoingOperations()
                )
            }
            return Job().apply { complete() }
        }

        return scope.launch {
            // Same seeding rule as restoreLastThread: a non-empty mirrored copy suppresses the
            // busy state and turns a reload failure into a log line.
            val seedState = restoreMirroredThreadState(normalizedThreadId)
            if (seedState == null) {
                beginBusy()
            }
            try {
                val loaded = repository.loadThread(normalizedThreadId)
                publishThreadState(loaded)
                refreshMediatorProjection()
                recoverToneIntent(normalizedThreadId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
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

        /**
         * Matches the 120 ms delay consumeRealtimeOnceInternal returns after a poll that claimed
         * messages without failures.
         */
        private const val REALTIME_POLL_INTERVAL_MS = 120L

        /**
         * Matches the 300 ms delay returned when nothing was claimed, the surface is inactive or
         * there is no thread.
         */
        private const val REALTIME_EMPTY_BACKOFF_MS = 300L

        /**
         * Matches the 1 s delay returned when a poll failed or some claimed items failed.
         */
        private const val REALTIME_FAILURE_BACKOFF_MS = 1_000L

        /**
         * Matches the 1.5 s window refreshActiveThreadSilently uses to skip repeated unforced
         * refreshes of one thread.
         */
        private const val SILENT_REFRESH_DEBOUNCE_MS = 1_500L

    /**
     * Builds every repository from the context; a passed coReadingRepository is used as is,
     * otherwise one is built for the expected session. The dispatcher, timeouts, hooks and id
     * factory take their defaults.
     */
    internal fun factory(
      context: Context,
      expectedSession: NativeAuthSessionSnapshot?,
      coReadingRepository: CoReadingRepository? = null,
    ): ViewModelProvider.Factory =
      factory(
        repository = ChatRepository.fromContext(context, expectedSession),
        pairChatSkillRepository = PairChatSkillRepository.fromContext(context),
        pairChatInteractionRepository = PairChatInteractionRepository.fromContext(context),
        pairChatDraftJarRepository = PairChatDraftJarRepository.fromContext(context),
        pelvaniaRepository = PairChatPelvaniaRepository.fromContext(context),
        coReadingRepository =
          coReadingRepository ?: CoReadingRepository.fromContext(context, expectedSession),
        tonePreSendRepository = TonePreSendRepository.fromContext(context),
        tonePreSendAttemptStore = TonePreSendAttemptStore.fromContext(context),
      )

    /**
     * Reuses the same repository instances for every view model this factory creates; anything not
     * passed stays null and disables its feature.
     */
    internal fun factory(
      repository: ChatRepository,
      pairChatSkillRepository: PairChatSkillRepository? = null,
      pairChatInteractionRepository: PairChatInteractionRepository? = null,
      pairChatDraftJarRepository: PairChatDraftJarRepository? = null,
      pelvaniaRepository: PairChatPelvaniaRepository? = null,
      coReadingRepository: CoReadingRepository? = null,
      tonePreSendRepository: TonePreSendRepository? = null,
      tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
    ): ViewModelProvider.Factory =
      object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
          // Asking for a class that ChatViewModel cannot be assigned to throws
          // IllegalArgumentException, which also makes the unchecked cast below hold.
          require(modelClass.isAssignableFrom(ChatViewModel::class.java)) {
            "Unknown ViewModel class: ${modelClass.name}"
          }
          return ChatViewModel(
            repository = repository,
            pairChatSkillRepository = pairChatSkillRepository,
            pairChatInteractionRepository = pairChatInteractionRepository,
            pairChatDraftJarRepository = pairChatDraftJarRepository,
            pelvaniaRepository = pelvaniaRepository,
            coReadingRepository = coReadingRepository,
            tonePreSendRepository = tonePreSendRepository,
            tonePreSendAttemptStore = tonePreSendAttemptStore,
          ) as T
        }
      }
    }

    // The thread id is read under the lock, then the incoming items are merged into the latest
    // items inside the commit. A blank thread id or a commit that yields nothing leaves the state
    // alone; otherwise the publish also reloads draft jar entries, recomputes hasMoreHistory,
    // clears the info message and a read sync is queued for the committed thread.
    fun applyRealtime(items: List<ChatMessageItem>) {
        val threadId = synchronized(messageStateCommitLock) {
            _state.value.threadId.trim()
        }
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                repository.applyRealtime(threadId, latestState.items, items)
            },
            publish = { current, committed ->
                current.copy(
                    threadId = committed?.threadId ?: current.threadId,
                    items = committed?.items ?: current.items,
                    draftJarEntries = readDraftJarEntries(),
                    hasMoreHistory = hasMoreHistory(),
                    infoMessage = null
                )
            }
        )?.let { committed ->
            committed.threadId?.let { enqueueVisibleReadSync(it) }
        }
    }

    // Does nothing without a thread, a non-blank cursor or while a load is flagged; a running load
    // job is returned as is. Example: thread "t1" with cursor "c2" sets historyLoading on "t1",
    // asks the repository for the page before "c2" and commits it only if "t1" is still active.
    fun loadOlderMessages(): Job {
        val current = _state.value
        val threadId = current.threadId.trim()
        val nextCursor = activeThreadNextCursor
        if (
            threadId.isEmpty() ||
            nextCursor.isNullOrBlank() ||
            current.historyLoading
        ) {
            return completedJob()
        }

        historyLoadJob
            ?.takeIf(Job::isActive)
            ?.let { return it }

        // The loading flag is set only on the thread the request was made for.
        updateChatState { state ->
            if (state.threadId.trim() == threadId) {
                state.copy(historyLoading = true)
            } else {
                state
            }
        }

        val job = scope.launch {
            val loadJob = coroutineContext[Job]
            try {
                // Items are read under the lock; if the user switched threads meanwhile the
                // coroutine ends without calling the repository.
                val currentMessages = synchronized(messageStateCommitLock) {
                    _state.value
                        .takeIf { state -> state.threadId.trim() == threadId }
                        ?.items
                } ?: return@launch
                val historyUpdate = repository.loadOlderMessages(
                    threadId = threadId,
                    currentItems = currentMessages,
                    cursor = nextCursor
                )
                // hasMoreHistory is evaluated at publish time from activeThreadNextCursor, and the
                // loading flag is cleared in the same publish.
                commitActiveThreadCandidate(historyUpdate) { current, committed ->
                    current.copy(
                        threadId = committed?.threadId ?: current.threadId,
                        items = committed?.items ?: current.items,
                        hasMoreHistory = hasMoreHistory(),
                        historyLoading = false
                    )
                }
            } catch (error: Exception) {
                // On failure the flag is cleared and the error shown only if the same thread is
                // still active.
                updateChatState { state ->
                    if (state.threadId.trim() != threadId) {
                        state
                    } else {
                        state.copy(
                            historyLoading = false,
                            hasMoreHistory = hasMoreHistory(),
                            errorMessage = error.message
                        )
                    }
                }
            } finally {
                // Only clear the slot if no newer load has replaced this one.
                if (historyLoadJob === loadJob) {
                    historyLoadJob = null
                }
            }
        }
        // Stored after launch; the identity check in finally keeps an older job from clearing this
        // slot.
        historyLoadJob = job
        return job
    }

    // A blank id is ignored; the pending id stays in state until consumeJumpToMessage clears it.
    fun requestJumpToMessage(messageId: String) {
        val normalizedMessageId = messageId.trim()
        if (normalizedMessageId.isEmpty()) {
            return
        }
        updateChatState { state ->
            state.copy(
                pendingJumpMessageId = normalizedMessageId
            )
        }
    }

    // The default argument reads the pending id at call time. It is cleared only while it still
    // equals the given id, so a newer jump requested meanwhile survives.
    fun consumeJumpToMessage(messageId: String? = _state.value.pendingJumpMessageId) {
        val normalizedMessageId = messageId?.trim()
        if (normalizedMessageId.isNullOrEmpty()) {
            return
        }
        updateChatState { state ->
            val pendingMessageId = state.pendingJumpMessageId?.trim()
            if (pendingMessageId == normalizedMessageId) {
                state.copy(pendingJumpMessageId = null)
            } else {
                state
            }
        }
    }

    // If a tone prompt is showing and the trimmed text differs from the prompt's trimmed original,
    // the prompt is marked cancelling and one cancel request is launched. Example: original "hi",
    // new value "hi " keeps the prompt; new value "hey" cancels it, and typing again while it is
    // already cancelling launches no second request.
    fun updateComposerText(value: String) {
        var cancelledPrompt: TonePreSendPrompt? = null
        updateChatState { current ->
            beforeComposerStateCommit()
            val prompt = current.tonePrompt
            val normalizedValue = value.trim()
            val nextPrompt = when {
                prompt == null -> null
                prompt.originalText.trim() == normalizedValue -> prompt
                else -> {
                    if (!prompt.cancelling) {
                        cancelledPrompt = prompt
                    }
                    prompt.copy(
                        loading = false,
                        cancelling = true,
                        message = "cancel"
                    )
                }
            }
            current.copy(
                composerText = value,
                tonePrompt = nextPrompt,
                errorMessage = null,
                infoMessage = null
            )
        }
        // Launched after the state is published, so the cancel request sees the prompt already
        // marked cancelling.
        cancelledPrompt?.let { launchToneCancellation(it) }
    }

    // Setting a quote also clears any error and info banner.
    fun setComposerQuote(quote: ChatMessageQuote?) {
        updateChatState { state ->
            state.copy(
                composerQuote = quote,
                errorMessage = null,
                infoMessage = null
            )
        }
    }

    fun clearComposerQuote() {
        updateChatState { state ->
            state.copy(composerQuote = null)
        }
    }

    // The message's stable key is added when it has one; a null message or key only turns
    // selection mode on. The tool panel is closed so both are not shown together.
    fun enterSelectionMode(message: ChatMessageItem? = null) {
        val messageId = message?.let(::chatMessageStableKey)
        updateChatState { state ->
            state.copy(
                selectionMode = true,
                selectedMessageKeys = if (messageId == null) {
                    state.selectedMessageKeys
                } else {
                    state.selectedMessageKeys + messageId
                },
                panelOpen = false,
                panelMode = PairChatToolPanelMode.ROOT
            )
        }
    }

    fun exitSelectionMode() {
        updateChatState { state ->
            state.copy(
                selectionMode = false,
                selectedMessageKeys = emptySet()
            )
        }
    }

    // Messages without a stable key or that cannot be deleted locally are ignored, so selection
    // toggled here holds only deletable messages.
    fun toggleMessageSelection(message: ChatMessageItem) {
        val messageId = chatMessageStableKey(message) ?: return
        if (!canDeleteMessageLocally(message)) {
            return
        }
        updateChatState { state ->
            val selected = state.selectedMessageKeys.contains(messageId)
            state.copy(
                selectionMode = true,
                selectedMessageKeys = if (selected) {
                    state.selectedMessageKeys - messageId
                } else {
                    state.selectedMessageKeys + messageId
                },
                panelOpen = false,
                panelMode = PairChatToolPanelMode.ROOT
            )
        }
    }

    // A null or blank message is dropped without clearing anything; a shown error replaces the
    // info banner.
    fun showError(message: String?) {
        val normalizedMessage = message?.trim()?.takeIf(String::isNotEmpty) ?: return
        updateChatState { state ->
            state.copy(errorMessage = normalizedMessage, infoMessage = null)
        }
    }

    // Same rule as showError, the other way round: an info banner replaces the error.
    fun showInfo(message: String?) {
        val normalizedMessage = message?.trim()?.takeIf(String::isNotEmpty) ?: return
        updateChatState { state ->
            state.copy(infoMessage = normalizedMessage, errorMessage = null)
        }
    }

    // Draft jar entries are reread inside the transform, so the panel opens with the current
    // thread's entries.
    fun toggleToolMenu() {
        updateChatState { state ->
            state.copy(
                panelOpen = !state.panelOpen,
                panelMode = PairChatToolPanelMode.ROOT,
                draftJarEntries = readDraftJarEntries(),
                expandedDraftJarEntryId = null,
                errorMessage = null,
                infoMessage = null
            )
        }
    }

    fun openRootToolMenu() {
        updateChatState { state ->
            state.copy(
                panelOpen = true,
                panelMode = PairChatToolPanelMode.ROOT,
                draftJarEntries = readDraftJarEntries(),
                expandedDraftJarEntryId = null,
                errorMessage = null,
                infoMessage = null
            )
        }
    }

    // Pressing the same mode twice returns to ROOT while the panel stays open. Example: CAMERA
    // then CAMERA gives ROOT; CAMERA then CALL gives CALL.
    fun openCameraMenu() {
        updateChatState { state ->
            val nextMode = if (state.panelMode == PairChatToolPanelMode.CAMERA) {
                PairChatToolPanelMode.ROOT
            } else {
                PairChatToolPanelMode.CAMERA
            }
            state.copy(
                panelOpen = true,
                panelMode = nextMode,
                expandedDraftJarEntryId = null
            )
        }
    }

    fun openCallMenu() {
        updateChatState { state ->
            val nextMode = if (state.panelMode == PairChatToolPanelMode.CALL) {
                PairChatToolPanelMode.ROOT
            } else {
                PairChatToolPanelMode.CALL
            }
            state.copy(
                panelOpen = true,
                panelMode = nextMode,
                expandedDraftJarEntryId = null
            )
        }
    }

    // Entries are read before taking the lock, then shown whether the jar is opened or toggled
    // back to ROOT.
    fun openDraftJar() {
        val entries = readDraftJarEntries()
        updateChatState { state ->
            val nextMode = if (state.panelMode == PairChatToolPanelMode.DRAFT_JAR) {
                PairChatToolPanelMode.ROOT
            } else {
                PairChatToolPanelMode.DRAFT_JAR
            }
            state.copy(
                panelOpen = true,
                panelMode = nextMode,
                draftJarEntries = entries,
                expandedDraftJarEntryId = null
            )
        }
    }

    // Opens straight to the PELVANIA panel and drops any card from an earlier command.
    fun openPelvaniaMenu() {
        updateChatState { state ->
            state.copy(
                panelOpen = true,
                panelMode = PairChatToolPanelMode.PELVANIA,
                pelvaniaCard = null,
                expandedDraftJarEntryId = null
            )
        }
    }

    fun closeToolPanels() {
        updateChatState { state ->
            state.copy(
                panelOpen = false,
                panelMode = PairChatToolPanelMode.ROOT,
                expandedDraftJarEntryId = null
            )
        }
    }

    // Accordion behaviour: only one entry is expanded, and selecting the expanded one collapses
    // it.
    fun toggleDraftJarEntry(entryId: String) {
        val normalizedEntryId = entryId.trim()
        if (normalizedEntryId.isEmpty()) {
            return
        }
        updateChatState { state ->
            state.copy(
                expandedDraftJarEntryId = if (state.expandedDraftJarEntryId == normalizedEntryId) {
                    null
                } else {
                    normalizedEntryId
                }
            )
        }
    }

    // A missing draft jar repository shows an error, and a blank composer is ignored. Otherwise
    // the trimmed text is stored under the current scope, the composer is cleared and the jar
    // panel opens with the returned entries.
    fun stashComposerDraft() {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法暂存草稿，请稍后再试。")
            return
        }
        val text = _state.value.composerText.trim()
        if (text.isEmpty()) {
            return
        }
        val entries = repository.stash(text, draftJarScope())
        updateChatState { state ->
            state.copy(
                composerText = "",
                errorMessage = null,
                infoMessage = "已暂存到草稿罐。",
                panelMode = PairChatToolPanelMode.DRAFT_JAR,
                panelOpen = true,
                draftJarEntries = entries,
                expandedDraftJarEntryId = null
            )
        }
    }

    // Consuming removes the entry from the jar; if the repository returns no entry nothing in the
    // state changes. The entry's text replaces the composer and the panel closes.
    fun useDraftJarEntry(entryId: String) {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法读取暂存罐，请稍后再试。")
            return
        }
        val consumed = repository.consume(entryId, draftJarScope())
        val entry = consumed.entry ?: return
        updateChatState { state ->
            state.copy(
                composerText = entry.text,
                errorMessage = null,
                infoMessage = "已取出草稿到输入框。",
                panelMode = PairChatToolPanelMode.ROOT,
                panelOpen = false,
                draftJarEntries = consumed.entries,
                expandedDraftJarEntryId = null
            )
        }
    }

    // The expanded entry is collapsed only when it is the one deleted, compared against the id
    // exactly as passed.
    fun deleteDraftJarEntry(entryId: String) {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法更新暂存罐，请稍后再试。")
            return
        }
        val entries = repository.delete(entryId, draftJarScope())
        updateChatState { state ->
            state.copy(
                errorMessage = null,
                infoMessage = "已删除这颗草稿。",
                draftJarEntries = entries,
                expandedDraftJarEntryId = if (state.expandedDraftJarEntryId == entryId) null else state.expandedDraftJarEntryId
            )
        }
    }

    // The entry is looked up by trimmed id in the current list; a missing entry does nothing. An
    // entry the repository cannot transform is not consumed, and the list is refreshed and
    // collapsed instead. Otherwise the entry is consumed, GENTLE_PING puts a softened version of
    // its text into the composer, GIVE_STEP puts the text unchanged, and the panel closes.
    fun transformDraftJarEntry(
        entryId: String,
        intent: PairChatDraftJarTransformIntent
    ) {
        val repository = pairChatDraftJarRepository ?: run {
            showError("当前无法更新暂存罐，请稍后再试。")
            return
        }
        val entries = repository.readEntries(draftJarScope())
        val entry = entries.firstOrNull { it.id == entryId.trim() } ?: return
        if (!repository.canTransform(entry.text)) {
            updateChatState { state ->
                state.copy(
                    draftJarEntries = entries,
                    expandedDraftJarEntryId = null
                )
            }
            return
        }
        val consumed = repository.consume(entry.id, draftJarScope())
        val transformedText = when (intent) {
            PairChatDraftJarTransformIntent.GENTLE_PING -> buildSoftenedGentlePingFromDraft(entry.text)
            PairChatDraftJarTransformIntent.GIVE_STEP -> entry.text
        }
        updateChatState { state ->
            state.copy(
                composerText = transformedText,
                errorMessage = null,
                panelMode = PairChatToolPanelMode.ROOT,
                panelOpen = false,
                draftJarEntries = consumed.entries,
                expandedDraftJarEntryId = null
            )
        }
    }

    // Only closes the tool panels; no message is sent here.
    fun triggerDirectGentlePing() {
        updateChatState { state ->
            state.copy(
                panelOpen = false,
                panelMode = PairChatToolPanelMode.ROOT,
                expandedDraftJarEntryId = null
            )
        }
    }

    fun dismissManualCooldownSuggestion() {
        updateChatState { state ->
            state.copy(
                skillState = state.skillState.copy(cooldownPrompt = null)
            )
        }
    }

    fun dismissPelvaniaCard() {
        updateChatState { state ->
            state.copy(
                toolBusy = false,
                pelvaniaCard = null
            )
        }
    }

    // Cards with a confirmation ref are accepted only while their status is null or "pending", or
    // their response type is "retryable_error"; otherwise the call does nothing and the card
    // stays. Cards without a ref prefill the composer with text, or body when text is null, and
    // close. A non-null blank text gives an empty prefill, so the composer is left alone.
    fun confirmPelvaniaCard(card: PairChatPelvaniaCard): Job {
        val confirmationRef = card.confirmationRef?.trim().orEmpty()
        if (confirmationRef.isNotEmpty()) {
            val confirmed =
                card.confirmationStatus == null ||
                card.confirmationStatus == "pending" ||
                card.responseType == "retryable_error"
            if (!confirmed) return completedJob()
            return decideAgentToolConfirmation(card = card, decision = "accept")
        }
        val replyPrefill = card.text?.trim()
            ?: card.body?.trim()
            ?: ""
        if (replyPrefill.isNotEmpty()) updateComposerText(replyPrefill)
        dismissPelvaniaCard()
        return completedJob()
    }

    // A confirmation card that is no longer pending is only dismissed locally; a pending one sends
    // "reject". Cards without a ref are dismissed.
    fun rejectPelvaniaCard(card: PairChatPelvaniaCard): Job {
        val confirmationRef = card.confirmationRef?.trim().orEmpty()
        if (confirmationRef.isNotEmpty()) {
            if (card.confirmationStatus != null &&
                card.confirmationStatus != "pending"
            ) {
                dismissPelvaniaCard()
                return completedJob()
            }
            return decideAgentToolConfirmation(card = card, decision = "reject")
        }
        dismissPelvaniaCard()
        return completedJob()
    }

    private fun decideAgentToolConfirmation(
        card: PairChatPelvaniaCard,
        decision: String,
    ): Job {
        // With no Pelvania repository, nothing is sent and the card stays as it is; the returned
        // job only carries the message.
        val repo = pelvaniaRepository ?: return completedJob("当前无法连接聆伴，请稍后再试。")
        val confirmationRef = card.confirmationRef?.trim().orEmpty()
        if (confirmationRef.isEmpty()) return completedJob("当前确认卡已失效，请重新发起。")
        // A card without its own key falls back to one derived from the ref, so repeated decisions
        // on the same card reuse a key. Example: ref "r1" gives "android-agent-confirmation-r1".
        val idempotencyKey = card.confirmationDecisionIdempotencyKey
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "android-agent-confirmation-$confirmationRef"
        // The card is shown as submitting while the decision is in flight.
        updateChatState(ChatViewModelDecideAgentToolConfirmation1(card))
        return scope.launch {
            decideAgentToolConfirmationStep(repo, confirmationRef, decision, idempotencyKey, card)
        }
    }

    fun runPelvaniaCommand(
        command: PairChatPelvaniaCommand,
        entrySurface: PairChatPelvaniaEntrySurface = PairChatPelvaniaEntrySurface.PLUS_MENU,
        clientMessageId: String? = null,
    ): Job {
        // These commands need an active thread; resolve it first and run the command again.
        if (command in setOf(
                PairChatPelvaniaCommand.TODAY_TOPIC,
                PairChatPelvaniaCommand.CO_READING,
                PairChatPelvaniaCommand.TACIT_QUIZ,
                PairChatPelvaniaCommand.DECISION_WHEEL,
            ) && _state.value.threadId.trim().isEmpty()
        ) {
            // After the thread is resolved the same call is made again; the published thread id
            // then takes the direct path.
            return runAfterResolvingActiveThread("当前聊天还没准备好，请稍后再试。") {
                runPelvaniaCommand(command, entrySurface, clientMessageId)
            }
        }
        return when (command) {
            PairChatPelvaniaCommand.TODAY_TOPIC -> {
                val snapshot = _state.value
                val threadId = snapshot.threadId.trim()
                if (threadId.isEmpty()) {
                    return completedJob("当前聊天还没准备好，请稍后再试。")
                }
                // A caller-supplied id is reused so a retry replaces the same pending card;
                // otherwise a new attempt id is taken from the repository.
                val toolId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: repository.newMessageAttemptId()
                val optimistic = buildPendingToolMessage(
                    command = command,
                    threadId = threadId,
                    clientMessageId = toolId,
                    currentState = snapshot,
                )
                // The previous card is cleared and the pending card committed before the coroutine
                // starts, so it appears at once.
                updateChatState { it.copy(pelvaniaCard = null) }
                commitLocalOutgoingMessage(optimistic)
                // The repository reference is captured here and may be null; the helper receives
                // it as it is.
                val repo = pelvaniaRepository
                scope.launch {
                    runPelvaniaCommandTodayTopic(
                        entrySurface = entrySurface,
                        commandRepository = repo,
                        threadId = threadId,
                        requestId = toolId,
                    )
                }
            }

            PairChatPelvaniaCommand.TACIT_QUIZ -> createTacitQuiz(clientMessageId = clientMessageId)

            PairChatPelvaniaCommand.DECISION_WHEEL -> createDecisionWheel(clientMessageId = clientMessageId)

            PairChatPelvaniaCommand.CO_READING -> {
                // Co-reading may be started only from the plus menu; any other entry surface gets
                // a message and nothing is sent.
                if (entrySurface != PairChatPelvaniaEntrySurface.PLUS_MENU) {
                    return completedJob("请从输入框右侧的 + 菜单发起共读。")
                }
                val snapshot = _state.value
                val threadId = snapshot.threadId.trim()
                if (threadId.isEmpty()) {
                    return completedJob("当前聊天还没准备好，请稍后再试。")
                }
                val toolId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: repository.newMessageAttemptId()
                val optimistic = buildPendingToolMessage(
                    command = command,
                    threadId = threadId,
                    clientMessageId = toolId,
                    currentState = snapshot,
                )
                updateChatState { it.copy(pelvaniaCard = null) }
                commitLocalOutgoingMessage(optimistic)
                val coReadingRepo = coReadingRepository
                scope.launch {
                    runPelvaniaCommandCoReading(
                        commandRepository = coReadingRepo,
                        requestId = toolId,
                        threadId = threadId,
                    )
                }
            }

            // COOLDOWN only clears the card here; no request is made.
            PairChatPelvaniaCommand.COOLDOWN -> {
                updateChatState { it.copy(pelvaniaCard = null) }
                completedJob()
            }

            PairChatPelvaniaCommand.MEDIATE,
            PairChatPelvaniaCommand.GIVE_STEP,
            -> {
                // Private commands need the repository up front; the thread is resolved inside the
                // coroutine, restoring the last thread if none is active.
                val repo = pelvaniaRepository ?: return completedJob("当前无法连接聆伴，请稍后再试。")
                updateChatState { it.copy(errorMessage = null, pelvaniaCard = null) }
                scope.launch {
                    try {
                        val tid = resolvePelvaniaCommandThreadId()
                        if (tid.isNullOrEmpty()) {
                            updateChatState {
                                it.copy(errorMessage = "当前聊天还没准备好，请稍后再试。")
                            }
                            return@launch
                        }
                        updateChatState {
                            it.copy(errorMessage = null, toolBusy = true, pelvaniaCard = null)
                        }
                        val card = repo.runPrivateCommand(command = command, threadId = tid)
                        // The card and command are applied through the result update, which runs
                        // inside the state lock like every other commit.
                        updateChatState(PelvaniaCommandResultUpdate(card, command))
                    } catch (error: Exception) {
                        updateChatState {
                            // An exception without a message falls back to a generic user-facing
                            // text, and toolBusy is cleared.
                            it.copy(
                                errorMessage = error.message ?: "这次没接住一键指令，稍后再点。",
                                toolBusy = false,
                                pelvaniaCard = null,
                            )
                        }
                    }
                }
            }
        }
    }

    // A blank card id does nothing, and a missing repository shows an error. The loading marker is
    // set before the coroutine starts.
    fun refreshTodayTopicCard(cardId: String): Job {
        val normalizedCardId = cardId.trim()
        if (normalizedCardId.isEmpty()) return completedJob()
        val repo = pelvaniaRepository
            ?: return completedJob("当前无法刷新话题卡，请稍后再试。")
        updateChatState(TopicCardLoadingUpdate)
        // The refreshed card arrives with the silent thread refresh that the helper joins.
        return scope.launch {
            refreshTodayTopicCardInternal(repo, normalizedCardId)
        }
    }

    // Without an active thread the call is retried once the thread is resolved. The request id
    // comes from the caller or the factory and identifies the pending card, the network request
    // and the final card, so a retry with the same id replaces the same message. The participant
    // pair is resolved locally, and may be null, before the pending card is shown.
    fun createDecisionWheel(
        clientMessageId: String? = null,
        counterpartyAccountId: String? = null,
    ): Job {
        val currentState = _state.value
        val threadId = currentState.threadId.trim()
        if (threadId.isEmpty()) {
            return runAfterResolvingActiveThread("当前聊天还没准备好，请稍后再试。") {
                createDecisionWheel(clientMessageId, counterpartyAccountId)
            }
        }

        val requestId = (clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: decisionWheelClientMessageIdFactory().trim())
        // A factory that returns only whitespace ends the call with an error instead of sending a
        // request without an id.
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
        // Another thread's state is left alone when the thread changed after the snapshot.
        updateChatState(CreateDecisionWheelPendingUpdate(threadId, this, optimisticItem, decisionWheelUiKey))

        return scope.launch {
            try {
                // The pending card goes into the thread's items here, inside the coroutine, after
                // the state update above.
                commitLocalOutgoingMessage(optimisticItem)
                // The space id is taken from the skill state, then the relationship space, then
                // the pelvania repository; if none is available the thrown error marks the card
                // failed.
                val spaceId = (currentState.skillState.spaceId.trim().takeIf { it.isNotEmpty() }
                    ?: repository.currentRelationshipSpaceId()?.trim()?.takeIf { it.isNotEmpty() }
                    ?: pelvaniaRepository?.currentSpaceId()
                    ?: throw IllegalStateException("当前共同空间不可用，请稍后再试。"))
                val remote = pelvaniaRepository
                    ?: throw IllegalStateException("当前无法连接聆伴，请稍后再试。")
                val response = remote.sendDecisionWheel(spaceId, requestId)
                    ?: throw IllegalStateException("当前无法连接聆伴，请稍后再试。")
                // A null or empty participant list in the response falls back to the locally
                // resolved pair; if both are missing the card fails.
                val confirmedParticipants = response.targetAccountIds.takeUnless { it.isNullOrEmpty() }
                    ?: participantIds
                    ?: throw IllegalStateException("服务端未返回双人轮盘参与者信息，请稍后重试。")
                // Any mismatch throws IllegalArgumentException, which is neither an API error nor
                // an IOException, so the card is marked failed_nonretryable.
                validateDecisionWheelResponse(
                    response = response,
                    expectedSpaceId = spaceId,
                    expectedThreadId = threadId,
                    expectedClientMessageId = requestId,
                    expectedParticipantIds = participantIds,
                    currentAccountId = currentState.currentAccountId ?: repository.currentAccountId(),
                    responseParticipantIds = confirmedParticipants,
                )
                // The accepted card has the same client id as the pending one, so committing it
                // replaces the pending card.
                val acceptedItem = buildDecisionWheelMessage(
                    threadId = threadId,
                    clientMessageId = requestId,
                    response = response,
                    participantIds = confirmedParticipants,
                )
                commitLocalOutgoingMessage(acceptedItem)
                updateChatState(ChatViewModelCreateDecisionWheel34)
                // The forced refresh is joined so the job completes after the server copy is
                // loaded; its failure is only logged.
                runCatching {
                    refreshActiveThreadSilently(true).join()
                }.onFailure {
                    logDebug(
                        "createDecisionWheel refresh failed threadId=${threadId} " +
                            "kind=${it.javaClass.simpleName}",
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The status decides whether retryFailedMessage may resend: failed_nonretryable is
                // refused there with a message.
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
            }
        }
    }

    // Returns null when no current account is known or no valid pair can be formed. A pair on an
    // existing wheel card with the same client id is preferred (a retry), otherwise the current
    // account plus the counterparty. The result must be two distinct ids that include the current
    // account. Example: current "a", counterparty "b" gives [a, b]; counterparty null or "a" gives
    // null.
    private fun resolveDecisionWheelParticipantIds(
        currentState: ChatUiState,
        clientMessageId: String,
        counterpartyAccountId: String?,
    ): List<String>? {
        val currentAccountId = currentState.currentAccountId?.trim()?.takeIf { it.isNotEmpty() }
            ?: repository.currentAccountId()?.trim()?.takeIf { it.isNotEmpty() }
            ?: return null

        val timelineItem = currentState.items.firstOrNull { item ->
            item.clientMessageId?.trim() == clientMessageId.trim() &&
                item.timelineCard?.type == ChatTimelineCardType.DECISION_WHEEL
        }
        val fromTimeline = timelineItem?.timelineCard?.decisionWheelParticipants
            ?.mapNotNull { participant -> participant.accountId?.trim()?.takeIf { it.isNotEmpty() } }

        val explicitCounterparty = counterpartyAccountId?.trim()?.takeIf { it.isNotEmpty() }
        val candidate = fromTimeline?.takeIf { it.size == 2 }
            ?: listOfNotNull(currentAccountId, explicitCounterparty)
        return candidate
            .map { it.trim() }
            .takeIf { values ->
                values.size == 2 &&
                    values.distinct().size == 2 &&
                    values.contains(currentAccountId)
            }
    }

    // Checks the response against the request: same space, thread and client id, a non-blank
    // message id, the sender and pair matching the initiator when known, and a selected account
    // inside the pair. Each failed check throws IllegalArgumentException with its reason.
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
        // The pair is compared as a set only when a local pair was resolved; otherwise the
        // response pair is checked just for being two distinct ids.
        expectedParticipantIds?.let { expected ->
            val normalizedExpected = expected.map { it.trim() }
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
        require(normalizedParticipants.contains(response.result.selectedAccountId.trim())) {
            "Decision wheel result is outside the active pair."
        }
    }

    // API errors are retryable without an HTTP status (zero or below), for 408, 425 and 429, and
    // for any 5xx; other API errors are not. Outside the API, only IOException counts. Example:
    // 503 is retryable, 400 is not.
    private fun isRetryableDecisionWheelFailure(error: Throwable): Boolean {
        val apiError = error as? NativeAuthApiException
        if (apiError != null) {
            return apiError.statusCode <= 0 ||
                apiError.statusCode in setOf(408, 425, 429) ||
                apiError.statusCode >= 500
        }
        return error is IOException
    }

    // Without a thread the call waits for thread resolution and runs again. A set toolBusy flag
    // makes the call a no-op, so only one quiz is created at a time. The pending card is committed
    // before launch; a missing repository or session raises an error that marks the card failed,
    // and toolBusy is cleared on both paths.
    fun createTacitQuiz(clientMessageId: String?): Job {
        val current = _state.value
        val targetThreadId = current.threadId.trim()
        if (targetThreadId.isEmpty()) {
            return runAfterResolvingActiveThread("当前聊天还没准备好，请稍后再试。") {
                createTacitQuiz(clientMessageId)
            }
        }
        if (current.toolBusy) return completedJob()
        // A caller-supplied id is reused so a retry replaces its failed card.
        val requestId = clientMessageId?.trim()?.takeIf(String::isNotEmpty)
            ?: repository.newMessageAttemptId()
        val localMessage = buildPendingToolMessage(
            PairChatPelvaniaCommand.TACIT_QUIZ,
            targetThreadId,
            requestId,
            current,
        )
        updateChatState { it.copy(toolBusy = true) }
        commitLocalOutgoingMessage(localMessage)
        return scope.launch {
            try {
                val session = pelvaniaRepository?.createTacitQuizSession(
                    targetThreadId,
                    requestId,
                ) ?: error("当前无法发起默契问答，请稍后再试。")
                // The final card shares the request id with the pending one and replaces it in the
                // thread.
                val finalMessage = buildTacitQuizMessage(targetThreadId, requestId, session)
                commitLocalOutgoingMessage(finalMessage)
                updateChatState { it.copy(toolBusy = false) }
                // A failed refresh is only logged; the quiz message is already committed.
                runCatching { refreshActiveThreadSilently(true).join() }
                    .onFailure { t ->
                        logDebug("createTacitQuiz refresh failed threadId=$targetThreadId kind=${t.javaClass.simpleName}")
                    }
            } catch (exc: Exception) {
                markLocalOutgoingMessageFailed(
                    targetThreadId,
                    requestId,
                    releaseUiFailureMessage(exc, "当前无法发起默契问答，请稍后重试。"),
                )
                updateChatState { it.copy(toolBusy = false) }
            }
        }
    }

    // A card without a session id or a missing repository shows an error; otherwise the dialog
    // opens in a loading state before the session is fetched.
    fun openTacitQuiz(card: ChatTimelineCard): Job {
        val quizSessionId = card.quizSessionId?.trim()?.takeIf(String::isNotEmpty)
            ?: return completedJob("这道默契问答暂时无法打开，请稍后再试。")
        val api = pelvaniaRepository ?: return completedJob("当前无法打开默契问答，请稍后再试。")
        updateChatState {
            it.copy(tacitQuiz = TacitQuizDialogState(quizSessionId = quizSessionId, card = card, loading = true))
        }
        return scope.launch {
            openTacitQuizSession(api, quizSessionId)
        }
    }

    fun submitTacitQuizAnswer(
        selectedOptionId: String? = null,
        textAnswer: String? = null,
    ): Job {
        // The quiz, its actor view and the repository are read once here; submitting needs an
        // actor view that allows answering and a non-blank session id.
        val quiz = _state.value.tacitQuiz
        val actorView = quiz?.actorView
        val quizSessionId = quiz?.quizSessionId?.trim().orEmpty()
        val optionId = selectedOptionId?.trim()?.takeIf(String::isNotEmpty)
        val answerText = textAnswer?.trim()?.takeIf(String::isNotEmpty)
        val api = pelvaniaRepository
        // Exactly one of an option or a text answer must be given.
        if (
            api == null ||
            actorView == null ||
            quizSessionId.isEmpty() ||
            !actorView.canAnswer ||
            (optionId == null) == (answerText == null)
        ) {
            return completedJob()
        }
        // Submitting is set only if the dialog still shows this session; a closed or switched
        // dialog is left as is.
        updateChatState { state ->
            val openQuiz = state.tacitQuiz
            if (openQuiz == null || openQuiz.quizSessionId?.trim() != quizSessionId) state
            else state.copy(tacitQuiz = openQuiz.copy(submitting = true, errorMessage = null))
        }
        return scope.launch {
            chatViewModelSubmitTacitQuizAnswerCoroutine(api, quizSessionId, optionId, answerText)
        }
    }

    // Advancing needs an actor view that allows creating the next question; the loading flag is
    // set only if the dialog still shows this session. The session id is passed to both the result
    // update and the failure update.
    fun nextTacitQuiz(): Job {
        val quiz = _state.value.tacitQuiz
        val actorView = quiz?.actorView
        val quizSessionId = quiz?.quizSessionId?.trim().orEmpty()
        val api = pelvaniaRepository
        if (api == null || actorView == null || quizSessionId.isEmpty() || !actorView.canCreateNext) {
            return completedJob()
        }
        updateChatState { state ->
            val openQuiz = state.tacitQuiz
            if (openQuiz == null || openQuiz.quizSessionId?.trim() != quizSessionId) state
            else state.copy(tacitQuiz = openQuiz.copy(loading = true))
        }
        return scope.launch {
            try {
                updateChatState(TacitQuizActorUpdate(quizSessionId, api.advanceTacitQuiz(quizSessionId)))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                updateChatState(TacitQuizFailureUpdate(quizSessionId, error))
            }
        }
    }

    fun closeTacitQuiz() {
        updateChatState { it.copy(tacitQuiz = null) }
    }

    // A blank composer does nothing and an unresolved busy prompt blocks the send. An explicit
    // quote wins over the composer's quote, and the tone check is not skipped.
    fun sendText(quote: ChatMessageQuote? = null): Job {
        val current = _state.value
        val text = current.composerText.trim()
        if (text.isEmpty()) {
            return Job().apply { complete() }
        }
        if (current.skillState.pendingBusyPrompt != null) {
            return completedJob("请先处理上一条消息的发送选择。")
        }
        return sendTextInternal(
            text,
            null,
            quote ?: current.composerQuote,
        )
    }

    // The given id is reused so a resend stays idempotent with the earlier attempt; no quote is
    // attached and the tone check is skipped.
    fun sendTextWithClientMessageId(text: String, clientMessageId: String): Job {
        val reusableId = clientMessageId.trim()
        if (reusableId.isEmpty()) return completedJob("消息发送标识无效，请稍后重试。")
        return sendTextInternal(
            text,
            reusableId,
            null,
            true,
        )
    }

    // Each tone action first checks that the action is allowed and that no other action is in
    // flight, then claims the prompt. If another call claimed it first, nothing is launched and
    // the returned job is already complete.
    fun sendToneOriginal(): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if ("send_original" !in prompt.allowedActions || prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        val api = tonePreSendRepository ?: return completedJob("发送前检查暂时不可用，请稍后再试。")
        val inFlight = prompt.copy(actionInFlight = "send_original")
        if (!claimToneAction(prompt, inFlight)) return completedJob()
        return scope.launch { chatViewModelSendToneOriginalOriginal(api, inFlight) }
    }

    // The claimed copy records that a rewrite was requested as well as the action in flight.
    fun requestToneRewrite(): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if ("rewrite" !in prompt.allowedActions || prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        val api = tonePreSendRepository ?: return completedJob("发送前检查暂时不可用，请稍后再试。")
        val requested = prompt.copy(rewriteRequested = true, actionInFlight = "rewrite")
        if (!claimToneAction(prompt, requested)) return completedJob()
        return scope.launch { requestToneRewriteInternal(api, requested) }
    }

    // An edited text, once trimmed, is confirmed in place of the candidate; a blank edit falls
    // back to the candidate, and no text at all shows a message.
    fun confirmToneRewrite(editedText: String? = null): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if ("confirm_rewrite" !in prompt.allowedActions || prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        val text = editedText?.trim()?.takeIf(String::isNotEmpty) ?: prompt.candidateText
        if (text.isNullOrEmpty()) return completedJob("还没有可确认的柔和说法。")
        val api = tonePreSendRepository ?: return completedJob("发送前检查暂时不可用，请稍后再试。")
        val inFlight = prompt.copy(actionInFlight = "confirm_rewrite")
        if (!claimToneAction(prompt, inFlight)) return completedJob()
        return scope.launch { ConfirmToneRewriteJob(api, inFlight, text, this@ChatViewModel).run() }
    }

    // Cancelling is refused while any action is in flight; the claimed copy marks the cancel as
    // requested and drops a pending rewrite request.
    fun cancelTonePrompt(): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if (prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        if ("cancel" !in prompt.allowedActions) return completedJob("这次发送前检查暂时不能取消，请稍后再试。")
        val inFlight = prompt.copy(rewriteRequested = false, actionInFlight = "cancel", cancelRequested = true)
        if (!claimToneAction(prompt, inFlight)) return completedJob()
        return launchToneCancellation(inFlight)
    }

    // Swaps in nextPrompt only while the state still holds expectedPrompt.
    private fun claimToneAction(expectedPrompt: TonePreSendPrompt, nextPrompt: TonePreSendPrompt): Boolean {
        // A Ref carries the result out of the transform because the transform itself must return
        // the state. The prompt is compared by equality, so any change made between reading and
        // claiming makes the claim fail.
        val claimed = Ref.BooleanRef()
        updateChatState { state ->
            if (state.tonePrompt == expectedPrompt) {
                claimed.element = true
                state.copy(tonePrompt = nextPrompt)
            } else {
                state
            }
        }
        return claimed.element
    }

    // Keys are stable per attempt and action. Example: client id "c1" and action "cancel" give
    // "c1:tone:cancel"; a blank client id throws IllegalArgumentException.
    internal fun toneActionIdempotencyKey(prompt: TonePreSendPrompt, action: String): String {
        val attemptId = prompt.clientMessageId.trim()
        require(attemptId.isNotEmpty()) { "Tone attempt id is required" }
        return "$attemptId:tone:$action"
    }

    // Without a tone repository the prompt is removed locally when its client id still matches.
    // With one, the server cancel runs first and the prompt is removed only if the state still
    // holds the same intent.
    private fun launchToneCancellation(prompt: TonePreSendPrompt): Job {
        val api = tonePreSendRepository ?: run {
            updateChatState { state ->
                if (state.tonePrompt?.clientMessageId == prompt.clientMessageId) state.copy(tonePrompt = null)
                else state
            }
            return Job().apply { complete() }
        }
        return scope.launch {
            try {
                api.cancel(prompt.intentId, toneActionIdempotencyKey(prompt, "cancel"))
                updateChatState { state ->
                    if (state.tonePrompt?.intentId == prompt.intentId) state.copy(tonePrompt = null) else state
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The prompt comes back with the action cleared, so the cancel can be retried.
                updateChatState { state ->
                    if (state.tonePrompt?.intentId != prompt.intentId) state
                    else state.copy(
                        tonePrompt = prompt.copy(actionInFlight = null, cancelRequested = false),
                        errorMessage = releaseUiFailureMessage(error, "暂时无法取消这次发送前检查，请稍后再试。"),
                    )
                }
            }
        }
    }

    fun sendMediaDraft(draft: ChatOutgoingMediaDraft): Job =
        sendMediaDraft(draft = draft, clientMessageId = null)

    // The draft is recorded for retry before any check below, and a running send diverts the draft
    // into the queue. A locked chat shows the lock prompt. Otherwise one outgoing operation
    // begins, the pending message appears and the upload starts; the operation is finished on
    // every path except cancellation, which cancelPendingMedia handles itself.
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
        val normalizedAttemptId = clientMessageId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: repository.newMessageAttemptId()
        // Recorded before the lock and sending checks, so a later retry can find the bytes under
        // this id.
        failedMediaDrafts[normalizedAttemptId] = draft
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
        // errorMessage is set to an empty string here rather than null.
        updateChatState {
            it.copy(
                sending = true,
                errorMessage = "",
            )
        }
        // Set before the coroutine starts, because the upload callback compares against it.
        activeMediaSendClientMessageId = normalizedAttemptId
        commitLocalOutgoingMessage(
            buildPendingMediaMessage(
                threadId = threadId,
                clientMessageId = normalizedAttemptId,
                draft = draft,
                currentState = current,
            ),
        )
        // Started undispatched, so the repository call begins on the caller's thread up to its
        // first suspension.
        val mediaSendJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val threadState = repository.sendMedia(
                    threadId = threadId,
                    currentItems = current.items,
                    draft = draft,
                    clientMessageId = normalizedAttemptId,
                ) { uploadedState ->
                    if (activeMediaSendClientMessageId == normalizedAttemptId) {
                        // An intermediate state after the upload is committed only while this send
                        // is still the active one, so a cancelled upload cannot bring its message
                        // back.
                        commitActiveThreadCandidate(uploadedState, SendMediaDraftSentState(this@ChatViewModel))
                    }
                }
                // Finished before committing so the published sending flag reflects whether other
                // outgoing work remains.
                val stillActive = finishOutgoingOperation()
                commitActiveThreadCandidate(
                    threadState = threadState,
                    publish = { state, committed ->
                        ChatViewModelCommitCandidatePublish(state, committed).copy(
                            sending = stillActive,
                            errorMessage = "",
                        )
                    },
                )
                failedMediaDrafts.remove(normalizedAttemptId)
                logDebug("sendMediaDraft success kind=${draft.kind} threadId=$threadId")
                MobileAnalyticsTracker.chatMessageSent(draft.kind)
                // Flushing after success starts the next queued draft, if any, once this send has
                // ended.
                flushQueuedMediaDraftIfIdle()
            } catch (error: CancellationException) {
                throw error
            } catch (error: ChatBusyDecisionRequiredException) {
                // A busy decision is required: the prompt is built, possibly after a fresh busy
                // snapshot, and published with the thread state carried by the exception.
                val pendingBusyPrompt = buildPendingBusyPrompt(error)
                val stillActive = finishOutgoingOperation()
                commitActiveThreadCandidate(
                    threadState = error.state,
                    publish = { state, committed ->
                        SendMediaDraftPrompt(pendingBusyPrompt, stillActive)(state, committed)
                    },
                )
                logDebug("sendMediaDraft busy_decision kind=${draft.kind} threadId=$threadId")
                flushQueuedMediaDraftIfIdle()
            } catch (error: ChatSendMediaException) {
                val stillActive = finishOutgoingOperation()
                // The failure is marked in the thread the exception carries, on the latest items.
                commitActiveThreadMessages(
                    threadId = error.state.threadId,
                    commit = SendMediaDraftFailedMark(this@ChatViewModel, error),
                    publish = SendMediaDraftChatFailure(stillActive, this@ChatViewModel, error),
                )
                logDebug("sendMediaDraft failed kind=${draft.kind} threadId=$threadId message=${error.message}")
                flushQueuedMediaDraftIfIdle()
            } catch (error: Exception) {
                val stillActive = finishOutgoingOperation()
                // A generic failure may leave no message for this id, so a failed item is inserted
                // when none exists.
                ensureLocalMediaMessageFailed(threadId, normalizedAttemptId, draft)
                updateChatState {
                    it.copy(
                        sending = stillActive,
                        errorMessage = error.message.orEmpty(),
                    )
                }
                logDebug("sendMediaDraft exception kind=${draft.kind} threadId=$threadId message=${error.message}")
                flushQueuedMediaDraftIfIdle()
            } finally {
                // Clear the active markers only if no newer send has replaced this job.
                if (activeMediaSendJob === coroutineContext[Job]) {
                    activeMediaSendJob = null
                    activeMediaSendClientMessageId = null
                }
            }
        }
        // This is assigned after launch returns; the finally block compares identity with it so an
        // older job cannot clear a newer job's markers. A job that already ended, possibly after
        // starting a newer one, is not assigned.
        if (mediaSendJob.isActive) activeMediaSendJob = mediaSendJob
        return mediaSendJob
    }

    // Used while another send is running. The pending message is shown at once, then the
    // repository prepares it and the draft is queued under the id the repository returns. The
    // queue order follows the order in which preparation completes, and the flush at the end does
    // nothing while a send is still running.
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
        // Undispatched, so preparation starts right away on the caller's thread.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val pendingDraft = repository.preparePendingMedia(
                    threadId = threadId,
                    currentItems = currentItems,
                    draft = draft,
                    clientMessageId = normalizedAttemptId,
                )
                pendingMediaDraftQueue.addLast(
                    QueuedMediaDraft(
                        threadId = threadId,
                        draft = draft,
                        clientMessageId = pendingDraft.clientMessageId,
                    ),
                )
                commitActiveThreadCandidate(
                    threadState = pendingDraft.state,
                    publish = { state, committed ->
                        ChatViewModelCommitCandidatePublish(state, committed).copy(
                            sending = hasActiveOutgoingOperations(),
                            errorMessage = "",
                        )
                    },
                )
                logDebug("sendMediaDraft queued_visible kind=${draft.kind} threadId=$threadId clientMessageId=${pendingDraft.clientMessageId}")
                flushQueuedMediaDraftIfIdle()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensureLocalMediaMessageFailed(
                    threadId = threadId,
                    clientMessageId = normalizedAttemptId,
                    draft = draft,
                )
                // A failed preparation marks the message failed and clears the sending flag.
                updateChatState {
                    it.copy(
                        sending = false,
                        errorMessage = error.message.orEmpty(),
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
        // Without an active thread the call ends silently; the panel update runs before the
        // operation is launched.
        val currentThreadId = _state.value.threadId.trim()
        if (currentThreadId.isEmpty()) {
            return completedJob()
        }
        updateChatState(SharedChatToolPanelIdle)
        return scope.launch {
            runSharedChatTool(boundPelvaniaRepository, operation)
        }
    }

    // Only a failed message of the active thread can be retried, and not while the chat is locked.
    // The checks below pick the first matching path: refused nonretryable work, a draft kept under
    // the same client id, a media file still on disk, media without its file, a tool card run
    // again with its client id, an emotion ping, and finally a text resend.
    fun retryFailedMessage(message: ChatMessageItem): Job {
        val current = _state.value
        val currentThreadId = current.threadId.trim()
        val canRetryLocalMedia = isCancelablePendingMediaKind(message.kind) &&
            !message.localAttachmentPath.isNullOrBlank() &&
            !message.mediaMimeType.isNullOrBlank()
        if (currentThreadId.isEmpty() ||
            currentThreadId != message.threadId.trim() ||
            message.sendState != "failed" ||
            current.skillState.isChatLocked
        ) {
            return Job().also { it.complete() }
        }
        if (message.status.trim().equals("failed_nonretryable", ignoreCase = true)) {
            return completedJob("这项操作未完成，服务端不会继续执行。")
        }
        // A media draft kept from the failed send is resent as is.
        message.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }?.let { normalizedClientMessageId ->
            failedMediaDrafts[normalizedClientMessageId]?.let { draft ->
                return sendMediaDraft(draft, normalizedClientMessageId)
            }
        }
        // The local attachment path and MIME type are both needed to rebuild the upload.
        if (canRetryLocalMedia) {
            return retryFailedMediaInternal(message)
        }
        // Media whose draft and local file are both gone cannot be resent and shows a message
        // asking for a new selection.
        if (isCancelablePendingMediaKind(message.kind)) {
            return completedJob("这份附件仍保存在消息里，但本地文件已不可用，请重新选择。")
        }
        val timelineCommand = when (message.timelineCard?.type) {
            ChatTimelineCardType.TODAY_TOPIC -> PairChatPelvaniaCommand.TODAY_TOPIC
            ChatTimelineCardType.CO_READING -> PairChatPelvaniaCommand.CO_READING
            ChatTimelineCardType.TACIT_QUIZ -> PairChatPelvaniaCommand.TACIT_QUIZ
            ChatTimelineCardType.DECISION_WHEEL -> PairChatPelvaniaCommand.DECISION_WHEEL
            else -> null
        }
        if (timelineCommand != null) {
            // The card's client id is passed so the new pending card replaces the failed one.
            return runPelvaniaCommand(timelineCommand, PairChatPelvaniaEntrySurface.PLUS_MENU, message.clientMessageId)
        }
        if (message.kind.trim().equals("emotion-ping", ignoreCase = true)) {
            // An emotion ping without a stored type resolves one from kind and body; its source
            // falls back to avatar single tap. If no type can be found the message falls through
            // to the text path.
            val interactionType = message.interactionType ?: resolvePairChatInteractionType(
                message.kind,
                message.body,
                message.interactionType?.wireValue,
            )
            val source = PairChatInteractionSource.entries.firstOrNull { it.wireValue == message.interactionSource }
                ?: PairChatInteractionSource.AVATAR_SINGLE_TAP
            if (interactionType != null) {
                return sendPartnerInteraction(interactionType, source, message.clientMessageId)
            }
        }
        if (message.body.trim().isEmpty()) {
            return Job().also { it.complete() }
        }
        // Text is resent with its original client id and quote, skipping the tone check because it
        // ran before the first attempt.
        return sendTextInternal(message.body, message.clientMessageId, message.quote, skipTone = true)
    }

    // Only a pending media message of the active thread can be cancelled. An upload in progress
    // and a queued draft are handled separately; anything else leaves the state alone and returns
    // a completed job.
    fun cancelPendingMedia(message: ChatMessageItem): Job {
        val currentThreadId = _state.value.threadId.trim()
        val normalizedClientMessageId = message.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: return completedJob()
        val activeJob = activeMediaSendJob
        if (currentThreadId.isEmpty() ||
            currentThreadId != message.threadId.trim() ||
            message.sendState != "pending" ||
            !isCancelablePendingMediaKind(message.kind)
        ) {
            return completedJob()
        }
        // The media being uploaded right now: stop its job and drop the pending message.
        if (activeMediaSendClientMessageId == normalizedClientMessageId && activeJob?.isActive == true) {
            val job = activeJob ?: return completedJob()
            // The operation is finished and the active markers cleared before the job is
            // cancelled, so the cancelled coroutine's finally no longer sees itself as active and
            // its cancellation path does not finish the operation a second time.
            val busy = finishOutgoingOperation()
            activeMediaSendJob = null
            activeMediaSendClientMessageId = null
            failedMediaDrafts.remove(normalizedClientMessageId)
            commitActiveThreadMessages(
                currentThreadId,
                { latestState ->
                    repository.cancelPendingMedia(currentThreadId, latestState.items, normalizedClientMessageId)
                },
                { latestState, committedState ->
                    latestState.copy(
                        threadId = committedState.threadId,
                        items = committedState.items,
                        busy = busy,
                        sending = busy,
                    )
                },
            )
            // Cancelled after the pending message is removed; the returned job is the cancelled
            // upload, so callers can join it.
            job.cancel()
            flushQueuedMediaDraftIfIdle()
            return job
        }
        // Media still waiting in the queue.
        if (removeQueuedMediaDraft(currentThreadId, normalizedClientMessageId)) {
            failedMediaDrafts.remove(normalizedClientMessageId)
            commitActiveThreadMessages(
                currentThreadId,
                { latestState ->
                    repository.cancelPendingMedia(currentThreadId, latestState.items, normalizedClientMessageId)
                },
                { latestState, committedState ->
                    latestState.copy(threadId = committedState.threadId, items = committedState.items)
                },
            )
            flushQueuedMediaDraftIfIdle()
        }
        return completedJob()
    }

    // The current own busy status is read under the lock and toggled on the server. A failed
    // follow-up snapshot is tolerated, and any failure of the toggle goes to the failure update.
    fun toggleOwnBusy(): Job {
        val skillRepository = pairChatSkillRepository ?: return Job().also { it.complete() }
        return scope.launch {
            try {
                val ownBusyStatus = synchronized(messageStateCommitLock) {
                    _state.value.skillState.ownBusyStatus
                }
                val summary = skillRepository.toggleOwnBusy(ownBusyStatus)
                // The snapshot is optional; the toggle result alone is enough to update the state.
                val snapshot = runCatching { skillRepository.loadBusyStatusSnapshot() }.getOrNull()
                updateChatState(ToggleOwnBusyApplySnapshot(summary, snapshot))
            } catch (e: Exception) {
                updateChatState(ToggleOwnBusyFailure(e))
            }
        }
    }

    // Allowed when there is a thread and the chat is not locked. Without a caller id a
    // "local-interaction-<uuid>" id is made, and the pending item uses "pending-<id>". The
    // operation begins before the commit; if the commit returns nothing the operation is released
    // and no send starts.
    fun sendPartnerInteraction(
        kind: PairChatInteractionType,
        source: PairChatInteractionSource,
        clientMessageId: String? = null,
    ): Job {
        val interactionRepository = pairChatInteractionRepository
        val current = _state.value
        val currentThreadId = current.threadId.trim()
        if (!canSendPartnerInteraction(currentThreadId, current.busy, current.skillState.isChatLocked)) {
            return completedJob()
        }
        val provisionalClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: "local-interaction-${UUID.randomUUID()}"
        val senderAccountId = current.currentAccountId ?: repository.currentAccountId()
        val spaceId = current.skillState.spaceId.trim().takeIf { it.isNotEmpty() }
        beginOutgoingOperation()
        val pendingState = commitActiveThreadMessages(
            currentThreadId,
            { latestState ->
                repository.applyRealtime(
                    currentThreadId,
                    latestState.items,
                    listOf(
                        buildPartnerInteractionMessage(
                            currentThreadId,
                            "pending-$provisionalClientMessageId",
                            provisionalClientMessageId,
                            senderAccountId,
                            Instant.now().toString(),
                            "pending",
                            kind,
                            source,
                        ),
                    ),
                )
            },
            { latestState, committedState ->
                latestState.copy(
                    threadId = committedState.threadId,
                    items = committedState.items,
                    busy = hasActiveOutgoingOperations(),
                    errorMessage = null,
                )
            },
        )
        if (pendingState == null) {
            finishOutgoingOperation()
            return completedJob()
        }
        // The send, its timeout recovery and every failure path release the operation counted
        // above.
        return scope.launch {
            runPartnerInteractionSend(
                interactionRepository = interactionRepository,
                currentThreadId = currentThreadId,
                senderAccountId = senderAccountId,
                kind = kind,
                source = source,
                pendingState = pendingState,
                provisionalClientMessageId = provisionalClientMessageId,
                preferredSpaceId = spaceId,
            )
        }
    }

    // Only the "buffer" action may start here, and not while another action is in flight. The
    // prompt is marked in flight, the decision is buffered on the server, and then the stored tone
    // attempt for the thread is cleared.
    fun confirmBusyPrompt(): Job {
        val prompt = _state.value.skillState.pendingBusyPrompt ?: return Job().also { it.complete() }
        if (!prompt.allowedActions.contains("buffer") || prompt.actionInFlight != null) {
            val message = "这张发送选择卡正在处理中，请稍候。"
            return completedJob(message)
        }
        val nextPrompt = prompt.copy(actionInFlight = "buffer")
        // The swap leaves the state alone if the card was replaced after it was read above.
        updateChatState(ConfirmBusyPromptUpdate(prompt, nextPrompt))
        return scope.launch {
            try {
                val buffered = repository.bufferBusyDecision(nextPrompt)
                updateChatState(ConfirmBusyPromptQueueUpdate(nextPrompt, buffered))
                tonePreSendAttemptStore?.clear(_state.value.threadId)
            } catch (exception: Exception) {
                updateChatState(ConfirmBusyPromptFailureUpdate(exception, nextPrompt))
            }
        }
    }

    // Needs the "edit" action and the skill repository. On failure the prompt is resolved back out
    // of its in-flight state and a warning is shown.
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
        updateChatState(ConfirmBusyPromptUpdate(prompt, nextPrompt))
        return scope.launch {
            val defaultWarning = "这条发送选择卡暂时打不开，请稍后再试。"
            try {
                // The held decision is cancelled for editing, then its draft goes back into the
                // composer and the card closes.
                editor.cancelBusyDecisionForEdit(nextPrompt.decisionId)
                tonePreSendAttemptStore?.clear(_state.value.threadId)
                updateChatState { latest ->
                    latest.copy(
                        composerText = nextPrompt.draftText,
                        errorMessage = null,
                        skillState = latest.skillState.copy(pendingBusyPrompt = null),
                    )
                }
            } catch (exception: Exception) {
                updateChatState {
                    SendNowPromptResolve(nextPrompt)(it).copy(
                        errorMessage = releaseUiFailureMessage(exception, defaultWarning),
                    )
                }
            }
        }
    }

    // Needs the "send_now" action with none in flight. One outgoing operation begins and is
    // finished on every path, including the early return when the thread changed before the
    // coroutine ran.
    fun sendNowFromBusyPrompt(): Job {
        val prompt = _state.value.skillState.pendingBusyPrompt ?: return Job().also { it.complete() }
        if (!prompt.allowedActions.contains("send_now") || prompt.actionInFlight != null) {
            val message = "这张发送选择卡正在处理中，请稍候。"
            return completedJob(message)
        }
        val nextPrompt = prompt.copy(actionInFlight = "send_now")
        updateChatState(SendNowPromptMatch(prompt, nextPrompt))
        // The card is marked in flight before this check, so on a missing thread the error is
        // shown and actionInFlight is cleared again.
        val threadId = _state.value.threadId.trim()
        if (threadId.isEmpty()) {
            updateChatState {
                SendNowPromptResolve(nextPrompt)(it).copy(errorMessage = "当前会话还没准备好，请稍后再试。")
            }
            return Job().also { it.complete() }
        }
        beginOutgoingOperation()
        updateChatState { latestState ->
            latestState.copy(sending = hasActiveOutgoingOperations())
        }
        return scope.launch {
            try {
                // Only use the items if the active thread is still the one this action started on.
                val messagesAtAbort = synchronized(messageStateCommitLock) {
                    _state.value.takeIf { it.threadId.trim() == threadId }?.items
                } ?: run {
                    val stillSending = finishOutgoingOperation()
                    updateChatState { it.copy(sending = stillSending) }
                    return@launch
                }
                val warmedChat = repository.sendBusyDecisionNow(threadId, messagesAtAbort, nextPrompt)
                val stillSending = finishOutgoingOperation()
                // The tone attempt for the thread is cleared only after the send committed.
                commitActiveThreadCandidate(warmedChat, SendNowCommitted(stillSending))
                tonePreSendAttemptStore?.clear(threadId)
            } catch (exception: Exception) {
                val stillSending = finishOutgoingOperation()
                updateChatState(SendNowFailure(nextPrompt, stillSending, exception))
            }
        }
    }

    // The busy prompt and tone prompt are read from the latest state, not the snapshot. An open
    // tone prompt blocks the send unless skipTone is set, as for retries. The attempt id is fixed
    // before the lock check, then one outgoing operation begins and the send runs undispatched so
    // it starts before this call returns.
    internal fun sendTextInternal(
        draftText: String,
        clientMessageId: String?,
        quote: ChatMessageQuote?,
        skipTone: Boolean = false,
    ): Job {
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
        if (_state.value.tonePrompt != null && !skipTone) {
            return completedJob()
        }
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
        // The composer and quote are cleared while the thread is still the one being sent to.
        updateChatState(ClearComposerIfThreadMatches(threadId, this))
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ChatViewModelSendTextInternal3(
                draftText = draftText,
                skipTone = skipTone,
                viewModel = this@ChatViewModel,
                currentThreadId = threadId,
                attemptId = messageAttemptId,
                quote = quote,
                currentState = snapshot,
            )()
        }
    }

    // onCompleted is called exactly once on every path, with true only when a refreshed thread was
    // committed. Without force, a sending view, a running refresh of the same thread or a refresh
    // of that thread started under 1.5 s ago skip the call. Example: an unforced refresh at 10 000
    // ms followed by one at 11 000 ms is skipped; one at 11 600 ms runs.
    fun refreshActiveThreadSilently(
        force: Boolean = false,
        onCompleted: (Boolean) -> Unit = {}
    ): Job {
        if (!realtimeSurfaceActive) {
            onCompleted(false)
            return completedJob()
        }
        val current = _state.value
        val targetThreadId = current.threadId.trim()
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
            // The running job is returned so callers can join it, but onCompleted reports false at
            // once.
            onCompleted(false)
            return currentJob
        }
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
            val currentJob = coroutineContext[Job]
            var refreshed = false
            // Recorded when the coroutine starts, so the debounce counts from the real start.
            lastSilentRefreshThreadId = targetThreadId
            lastSilentRefreshStartedAtMs = System.currentTimeMillis()
            try {
                val refreshedThread = repository.loadThread(targetThreadId)
                // A null result means the active thread changed, and the refresh then counts as
                // not refreshed.
                val committedThread = commitActiveThreadCandidate(refreshedThread, RefreshThreadMerge(this@ChatViewModel))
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
                onCompleted(refreshed)
                if (silentRefreshJob === currentJob) {
                    silentRefreshJob = null
                }
            }
        }
        silentRefreshJob = job
        return job
    }

    // Allowed only for the user's own sent messages in the active thread, and not while sending or
    // locked. The recall uses the items from the moment of the call, and a failure goes to the
    // failure update.
    fun recallMessage(message: ChatMessageItem): Job {
        val current = _state.value
        val threadId = current.threadId.trim()
        if (threadId.isEmpty() || current.sending || current.skillState.isChatLocked) {
            val job: CompletableJob = Job()
            job.complete()
            return job
        }
        val selfParticipantId = current.currentAccountId
        if (!message.isOwnMessage(selfParticipantId)) {
            return completedJob("当前只支持撤回自己发出的消息。")
        }
        if (message.sendState != "sent") {
            return completedJob("只能撤回已经成功发出的消息。")
        }
        return scope.launch {
            try {
                val refreshedThread = repository.recallMessage(
                    threadId = threadId,
                    currentItems = current.items,
                    messageId = message.messageId
                )
                commitActiveThreadCandidate(refreshedThread, RecallMessageThreadSync)
            } catch (error: Exception) {
                updateChatState(RecallMessageFailureUpdate(error))
            }
        }
    }

    // Only messages that can be deleted locally are handled; the commit runs on the latest items
    // inside the lock.
    fun deleteMessageLocally(message: ChatMessageItem): Job {
        val snapshot = _state.value
        val threadId = snapshot.threadId.trim()
        if (threadId.isEmpty() || !canDeleteMessageLocally(message)) {
            return completedJob()
        }
        return scope.launch {
            commitActiveThreadMessages(
                threadId = threadId,
                commit = ChatViewModelDeleteMessageLocally11(this@ChatViewModel, threadId, message),
                publish = ChatViewModelDeleteMessageLocally12,
            )
        }
    }

    // Needs selection mode and at least one selected key.
    fun deleteSelectedMessagesLocally(): Job {
        val snapshot = _state.value
        val threadId = snapshot.threadId.trim()
        if (!snapshot.selectionMode || threadId.isEmpty() || snapshot.selectedMessageKeys.isEmpty()) {
            return completedJob()
        }
        return scope.launch {
            commitActiveThreadMessages(
                threadId = threadId,
                commit = ChatViewModelDeleteSelectedMessagesLocally11(this@ChatViewModel, threadId, snapshot),
                // Deleting ends selection mode.
                publish = { latestState, committedState ->
                    ChatViewModelDeleteMessageLocally12(latestState, committedState).copy(
                        selectedMessageKeys = emptySet(),
                        selectionMode = false,
                    )
                },
            )
        }
    }

    // Messages without a stable key are ignored. A single save does not end selection mode.
    fun saveMessageAsFavorite(message: ChatMessageItem): Job {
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

    // Saves every selected key and ends selection mode after the save.
    fun saveSelectedMessagesAsFavorite(): Job {
        val snapshot = _state.value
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

    // Works on the messages in the snapshot whose stable keys were requested; if the repository
    // helper says they cannot be saved, the unsupported message is shown. The view shows busy
    // until the receipt or failure update runs.
    private fun savePrivateSavedContentInternal(
        messageKeys: List<String>,
        exitSelectionAfterSave: Boolean,
        saveAsNote: Boolean,
        unsupportedMessage: String,
        duplicateMessage: String,
        successMessage: String?,
    ): Job {
        val snapshot = _state.value
        val requestThreadId = snapshot.threadId.trim()
        if (requestThreadId.isEmpty()) return completedJob()
        val selectedMessages = snapshot.items.filter { item ->
            chatMessageStableKey(item) in messageKeys.toSet()
        }
        if (!canSaveMessagesAsPrivateContent(selectedMessages)) {
            return completedJob(unsupportedMessage)
        }
        updateChatState { current ->
            current.copy(
                busy = true,
                errorMessage = null,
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
                // A duplicate or replayed save shows the duplicate message. A note save passes a
                // null success message, so success shows no status.
                updateChatState(
                    SavePrivateSavedContentApplyReceipt(exitSelectionAfterSave, result, duplicateMessage, successMessage)
                )
            } catch (e: Exception) {
                updateChatState(SavePrivateSavedContentFailure(e))
            }
        }
    }

    // Resends a failed media message from its local file. One outgoing operation begins and is
    // finished in each outcome; a busy decision builds a prompt and flushes the media queue.
    private fun retryFailedMediaInternal(message: ChatMessageItem): Job {
        val snapshot = _state.value
        val requestThreadId = snapshot.threadId.trim()
        if (requestThreadId.isEmpty() || snapshot.skillState.isChatLocked) return Job().apply { complete() }
        beginOutgoingOperation()
        updateChatState(RetryMediaThreadUpdate(requestThreadId, this))
        return scope.launch {
            try {
                val threadState = repository.retryFailedMedia(
                    requestThreadId,
                    snapshot.items,
                    message,
                    RetryFailedMediaSentStateHandler(this@ChatViewModel),
                )
                // finishOutgoingOperation runs before the commit, so the committed state carries
                // whether other outgoing work remains.
                val stillSending = finishOutgoingOperation()
                commitActiveThreadCandidate(threadState, RetryMediaStillSendingUpdate(stillSending))
            } catch (e: ChatBusyDecisionRequiredException) {
                // The thread is busy: ask the user how to proceed before anything else is sent.
                val prompt = buildPendingBusyPrompt(e)
                val stillSending = finishOutgoingOperation()
                commitActiveThreadCandidate(e.state, RetryMediaBusyUpdate(prompt, stillSending))
                logDebug("retryFailedMedia busy_decision kind=${message.kind} threadId=$requestThreadId")
                flushQueuedMediaDraftIfIdle()
            } catch (e: ChatSendMediaException) {
                val stillSending = finishOutgoingOperation()
                // The failed send carries its own thread state, committed under that thread id.
                commitActiveThreadMessages(
                    e.state.threadId,
                    { _ -> e.state },
                    RetryMediaFailureUpdate(stillSending, this@ChatViewModel, e),
                )
            } catch (e: Exception) {
                val stillSending = finishOutgoingOperation()
                updateChatState(RetryFailedMediaFailureUpdate(stillSending, e))
            }
        }
    }

    // Without the skill repository the call does nothing. A successful call replaces the mediator
    // projection with the returned snapshot, and a failure is handled by the failure update.
    fun proposeCooldown(durationMinutes: Int): Job {
        val repository = pairChatSkillRepository ?: return Job().apply { complete() }
        return scope.launch {
            try {
                val snapshot = repository.proposeCooldown(durationMinutes)
                applyMediatorProjection(snapshot)
            } catch (e: Exception) {
                updateChatState(ProposeCooldownFailureUpdate(e, this@ChatViewModel))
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
                updateChatState(ChatViewModelDecideCooldownProposal11(e, this@ChatViewModel))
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
                updateChatState(UpdateCooldownReadyStateFailure(e, this@ChatViewModel))
            }
        }
    }

    fun chooseAftercare(aftercareId: String, choice: String): Job {
        val skillRepository = pairChatSkillRepository ?: return Job().apply { complete() }
        return scope.launch {
            try {
                val snapshot = skillRepository.submitAftercareChoice(aftercareId, choice)
                applyMediatorProjection(snapshot)
            } catch (error: Exception) {
                updateChatState(ChatViewModelChooseAftercareFailure(error, this@ChatViewModel))
            }
        }
    }

    // Runs a single poll outside the loop and discards the delay it returns.
    fun consumeRealtimeOnce() = scope.launch {
        if (!realtimeSurfaceActive) return@launch
        consumeRealtimeOnceInternal()
    }

    // Plays a decision wheel animation only for the active thread and only once per key. A key
    // already in the state or already in flight is skipped. If the pointer cannot be authorized
    // against the current items, one forced refresh runs and authorization is tried again. The
    // in-flight key is removed in every case.
    fun consumeDecisionWheelAnimation(pointer: DecisionWheelAnimationPointer) = scope.launch {
        if (!realtimeSurfaceActive) return@launch
        val targetThreadId = pointer.threadId.trim()
        if (targetThreadId.isBlank()) return@launch
        val activeThreadId = synchronized(messageStateCommitLock) {
            _state.value.threadId.trim()
        }
        if (activeThreadId != targetThreadId) return@launch
        val animationKey = decisionWheelAnimationUiKey(pointer)
        // A key with an empty colon-separated part is rejected before any work.
        if (animationKey.split(":").any { it.isEmpty() }) return@launch
        // The check against played keys and the add to the in-flight set happen under one lock, so
        // two concurrent calls cannot both start.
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
            synchronized(messageStateCommitLock) {
                decisionWheelAnimationInFlightKeys.remove(animationKey)
            }
        }
    }

    // Authorizes against the given snapshot's items. The account falls back to the repository's
    // account, and a missing endpoint id becomes an empty string.
    private fun authorizeForAnimation(
        pointer: DecisionWheelAnimationPointer,
        targetThreadId: String,
        state: ChatUiState,
    ) = authorizeDecisionWheelAnimation(
        pointer = pointer,
        currentItems = state.items,
        currentSpaceId = state.skillState.spaceId.trim().ifEmpty {
            // The space id is taken from the skill state first, then the relationship space, then
            // the pelvania repository, and finally falls back to an empty string.
            repository.currentRelationshipSpaceId()?.trim()?.takeIf { it.isNotEmpty() }
                ?: pelvaniaRepository?.currentSpaceId()
                ?: ""
        },
        currentThreadId = targetThreadId,
        currentAccountId = state.currentAccountId ?: repository.currentAccountId(),
        endpointId = repository.currentEndpointId().orEmpty(),
    )

    // Setting the same value again does nothing. Deactivating drops local animation keys and stops
    // polling, read sync and any silent refresh; reactivating only restarts the realtime loop, and
    // read sync resumes with the next commit that queues it.
    fun setRealtimeSurfaceActive(active: Boolean) {
        if (realtimeSurfaceActive == active) return
        realtimeSurfaceActive = active
        if (!active) {
            synchronized(messageStateCommitLock) {
                decisionWheelAnimationInFlightKeys.clear()
            }
            updateChatState { current -> current.copy(decisionWheelLocalAnimationKeys = emptySet()) }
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

    // Turns the surface off first, then cancels the scope; after this no new work on the scope
    // runs.
    internal fun cancelSessionWork() {
        if (realtimeSurfaceActive) {
            setRealtimeSurfaceActive(false)
        }
        stopRealtimeLoop()
        stopReadSync()
        scope.cancel()
    }

    override fun onCleared() {
        cancelSessionWork()
        super.onCleared()
    }

    // Shows the full-screen busy state while a thread loads without a mirrored copy.
    private fun beginBusy() {
        updateChatState { current ->
            current.copy(
                sending = true,
                busy = true,
                errorMessage = null,
            )
        }
    }

    private fun restoreMirroredLastThreadState(): ChatThreadState? =
        repository.mirroredThreadId()?.let(::restoreMirroredThreadState)

    // An empty mirrored thread counts as missing so the caller shows the busy state instead.
    private fun restoreMirroredThreadState(threadId: String): ChatThreadState? {
        val threadState = repository.restoreMirroredThread(threadId)?.takeIf { it.items.isNotEmpty() }
            ?: return null
        publishThreadState(threadState)
        return threadState
    }

    // Publishing with resetChatSurface false passes an empty draft list. The update fills the Ref
    // with the state it published; the realtime loop and read sync then restart for that thread,
    // and an empty id stops the loop.
    private fun publishThreadState(
        threadState: ChatThreadState?,
        resetChatSurface: Boolean = true,
    ): ChatThreadState? {
        val draftEntries = if (resetChatSurface) {
            readDraftJarEntries(threadState?.threadId.orEmpty())
        } else {
            emptyList()
        }
        val publishedRef = Ref.ObjectRef<ChatThreadState?>()
        updateChatState(PublishThreadStateUpdate(threadState, this, publishedRef, resetChatSurface, draftEntries))
        val publishedState = publishedRef.element
        restartRealtimeLoop(publishedState?.threadId.orEmpty())
        enqueueVisibleReadSync(publishedState?.threadId.orEmpty())
        return publishedState
    }

    // Uses the active thread if there is one; otherwise the last thread is restored and published
    // without resetting the chat surface. The mediator projection refresh is best effort.
    private suspend fun resolvePelvaniaCommandThreadId(): String? {
        val currentThreadId = _state.value.threadId.trim()
        if (currentThreadId.isNotEmpty()) return currentThreadId

        val restoredState = repository.restoreLastThread() ?: return null
        val publishedState = publishThreadState(restoredState, false) ?: return null
        runCatching { refreshMediatorProjection() }
        return publishedState.threadId.trim().takeIf { it.isNotEmpty() }
    }

    // The action's job is joined, so the returned job ends when the command does. Errors are shown
    // with the given message as fallback.
    private fun runAfterResolvingActiveThread(
        failureMessage: String,
        action: () -> Job,
    ): Job {
        return scope.launch {
            try {
                val targetThreadId = resolvePelvaniaCommandThreadId()
                if (targetThreadId.isNullOrEmpty()) {
                    updateChatState {
                        it.copy(
                            errorMessage = failureMessage,
                            busy = false,
                        )
                    }
                    return@launch
                }
                action().join()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                updateChatState {
                    it.copy(errorMessage = releaseUiFailureMessage(error, failureMessage))
                }
            }
        }
    }

    // Builds a one-line log text. For API errors the raw body has line breaks replaced and is cut
    // to 200 characters.
    internal fun describeCoReadingFailure(error: Throwable): String {
        val apiError = error as? NativeAuthApiException
        if (apiError == null) {
            return "kind=${error.javaClass.simpleName} message=${error.message.orEmpty()}"
        }
        val rawSummary = apiError.rawJson
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .take(200)
        return buildString {
            append("kind=")
            append(apiError.javaClass.simpleName)
            append(" status=")
            append(apiError.statusCode)
            append(" code=")
            append(apiError.code.orEmpty())
            append(" message=")
            append(apiError.message.orEmpty())
            if (rawSummary.isNotEmpty()) {
                append(" raw=")
                append(rawSummary)
            }
        }
    }

    // Loads the mediator projection and the busy snapshot independently and applies whichever
    // succeeded. A 404 for the projection clears the existing one; other errors keep it.
    internal suspend fun refreshMediatorProjection() {
        val repository = pairChatSkillRepository ?: return
        val snapshot = try {
            repository.loadMediatorProjection()
        } catch (error: Exception) {
            if (error is NativeAuthApiException && error.statusCode == 404) {
                clearMediatorProjection()
            }
            null
        }
        val busySnapshot = try {
            repository.loadBusyStatusSnapshot()
        } catch (_: Exception) {
            null
        }

        snapshot?.let { applyMediatorProjection(it) }
        busySnapshot?.let { applyBusySnapshot(it) }
    }

    // Ends the busy state, resets animation keys and the panel, keeps sending true while outgoing
    // work remains, and shows a load error unless the failure is an authentication one.
    private fun fail(error: Exception) {
        updateChatState {
            it.copy(
                busy = false,
                decisionWheelAnimationKeys = emptySet(),
                panelMode = PairChatToolPanelMode.ROOT,
                sending = hasActiveOutgoingOperations(),
                hasMoreHistory = hasMoreHistory(),
                errorMessage = if (isAuthenticationRecoveryFailure(error)) {
                    null
                } else {
                    releaseUiFailureMessage(error, "当前无法加载这段聊天，请稍后再试。")
                },
            )
        }
    }

    // Auth failures are recovered by the sign-in flow, so they get no inline error message.
    private fun isAuthenticationRecoveryFailure(error: Throwable): Boolean {
        // Only a plain IllegalStateException with that exact message counts, not its subclasses.
        // Any other error is checked through its cause chain. Example: a wrapper whose cause is an
        // API error with status 401 returns true.
        return when (error) {
            is NativeAuthApiException -> error.statusCode == 401
            is IllegalStateException -> error.javaClass == IllegalStateException::class.java &&
                error.message?.trim()?.equals("Authentication Required", ignoreCase = true) == true
            else -> error.cause?.let { isAuthenticationRecoveryFailure(it) } == true
        }
    }

    // Needs the attempt store, the tone repository and a stored card for the thread. The loaded
    // intent must match the card and thread. "ready" and "cancelled" intents clear the stored
    // attempt, while "soft_hold", "rewrite_ready" and "rewrite_failed" with non-blank original
    // text bring the prompt back.
    private suspend fun recoverToneIntent(threadId: String) {
        val targetThreadId = threadId.trim()
        val attemptStore = tonePreSendAttemptStore ?: return
        val repository = tonePreSendRepository ?: return
        val card = attemptStore.read(targetThreadId) ?: return
        val response = try {
            repository.loadSendIntent(card.intentId)
        } catch (error: Exception) {
            logDebug(
                "tone_pre_send_recovery_failed threadId=${targetThreadId} intentId=${card.intentId} message=${error.message}",
            )
            return
        }
        if (
            targetThreadId.isEmpty()
            || response.intent.intentId != card.intentId
            || response.intent.threadId.trim() != targetThreadId
        ) {
            logDebug("tone_pre_send_recovery_rejected threadId=${targetThreadId} intentId=${card.intentId}")
            return
        }
        val intent = response.intent
        when (intent.status) {
            "ready", "cancelled" -> {
                attemptStore.clear(targetThreadId)
                return
            }
            "soft_hold", "rewrite_ready", "rewrite_failed" -> Unit
            else -> return
        }
        val material = intent.material ?: return
        val reviewText = material.original.text.trim()
        if (reviewText.isEmpty()) {
            return
        }
        updateChatState(RecoverToneIntentUpdate(targetThreadId, card, reviewText, material, response, this))
    }

    private fun applyMediatorProjection(snapshot: PairChatMediatorProjection) {
        updateChatState(ChatViewModelApplyMediatorProjection(snapshot))
    }

    private fun clearMediatorProjection() {
        updateChatState(ChatViewModelClearMediatorProjection)
    }

    private fun applyBusySnapshot(snapshot: BusyStatusSnapshot) {
        updateChatState(ChatViewModelApplyBusySnapshot(snapshot))
    }

    // Returns the delay in milliseconds before the next realtime poll.
    private suspend fun consumeRealtimeOnceInternal(): Long {
        if (!realtimeSurfaceActive) return 300L
        val stateSnapshot = synchronized(messageStateCommitLock) { _state.value }
        val threadId = stateSnapshot.threadId.trim()
        if (threadId.isEmpty()) return 300L
        return try {
            val result = repository.consumeRealtimeOnce(threadId, stateSnapshot.items)
            if (!realtimeSurfaceActive) return 300L
            // An empty claim carries the items as they were when the poll began: committing them would undo
            // what changed meanwhile (a send that failed would show as pending again).
            if (result.claimed == 0) return enqueueVisibleReadSync(threadId).let { 300L }
            beforeRealtimeMessageCommit()
            val committedState = commitActiveThreadCandidate(result.state) ?: return 300L
            if (result.decisionWheelAnimationPointers.isNotEmpty()) {
                val animationKeys = result.decisionWheelAnimationPointers
                    .map { decisionWheelAnimationUiKey(it) }
                    .toSet()
                updateChatState {
                    if (it.threadId != committedState.threadId) {
                        it
                    } else {
                        it.copy(decisionWheelAnimationKeys = it.decisionWheelAnimationKeys + animationKeys)
                    }
                }
            }
            enqueueVisibleReadSync(committedState.threadId)
            when {
                result.failed > 0 -> 1000L
                result.claimed == 0 -> 300L
                else -> 120L
            }
        } catch (_: Exception) {
            // Back off after a failed poll.
            1000L
        }
    }

    // Cancels any running loop, then starts a new one only for an active surface and a non-blank
    // thread. The loop stops when it is cancelled or when the surface goes inactive.
    private fun restartRealtimeLoop(threadId: String) {
        stopRealtimeLoop()
        if (!shouldRunChatRealtimeLoop(realtimeSurfaceActive, threadId)) return
        realtimeJob = scope.launch {
            while (isActive && realtimeSurfaceActive) {
                val delayMs = consumeRealtimeOnceInternal()
                delay(delayMs)
            }
        }
    }

    // Starts the loop only if none is running, so repeated refreshes do not reset the poll timing.
    private fun ensureRealtimeLoop(threadId: String) {
        if (realtimeJob?.isActive == true) return
        restartRealtimeLoop(threadId)
    }

    private fun stopRealtimeLoop() {
        realtimeJob?.cancel()
        realtimeJob = null
    }

    private fun stopReadSync() {
        readSyncJob?.cancel()
        readSyncJob = null
    }

    // A blank thread id returns null without touching the state. Otherwise commit and publish run
    // inside the commit lock through the verify step, which fills the Ref with what it committed.
    // Callers in this class treat null as nothing committed.
    internal fun commitActiveThreadMessages(
        threadId: String,
        commit: (ChatUiState) -> ChatThreadState,
        publish: (ChatUiState, ChatThreadState) -> ChatUiState = ChatViewModelCommitMessagesPublish
    ): ChatThreadState? {
        val normalizedThreadId = threadId.trim()
        if (normalizedThreadId.isEmpty()) return null
        val committedState = Ref.ObjectRef<ChatThreadState?>()
        updateChatState(ChatViewModelCommitMessagesVerify(normalizedThreadId, commit, this, publish, committedState))
        return committedState.element
    }

    // The thread id is taken from the candidate state itself, so a candidate for a thread that is
    // no longer active is not applied to the shown thread.
    internal fun commitActiveThreadCandidate(
        threadState: ChatThreadState,
        publish: (ChatUiState, ChatThreadState) -> ChatUiState = ChatViewModelCommitCandidatePublish
    ): ChatThreadState? {
        val normalizedThreadId = threadState.threadId.trim()
        return commitActiveThreadMessages(
            threadId = normalizedThreadId,
            commit = ChatViewModelCommitCandidateState(threadState, this, normalizedThreadId),
            publish = publish
        )
    }

    // The active thread's items, or the mirrored copy for another thread, or an empty list when
    // none exists.
    internal fun interactionItemsForThread(threadId: String): List<ChatMessageItem> =
        synchronized(messageStateCommitLock) {
            val normalizedThreadId = threadId.trim()
            val current = _state.value
            if (current.threadId.trim() == normalizedThreadId) {
                current.items
            } else {
                repository.restoreMirroredThread(normalizedThreadId)?.items.orEmpty()
            }
        }

    // Pending messages use "pending-<clientMessageId>" as their id, the same scheme the failed
    // fallback items use, so later commits can match them by client id.
    internal fun buildPendingTextMessage(
        threadId: String,
        clientMessageId: String,
        text: String,
        quote: ChatMessageQuote?,
        currentState: ChatUiState
    ): ChatMessageItem = ChatMessageItem(
        threadId = threadId,
        messageId = "pending-$clientMessageId",
        clientMessageId = clientMessageId,
        senderAccountId = currentState.currentAccountId ?: repository.currentAccountId(),
        body = text.trim(),
        createdAt = Instant.now().toString(),
        kind = "text",
        sendState = "pending",
        quote = quote
    )

    // A blank kind becomes "text" and the body falls back to a label for the kind. A negative
    // duration is raised to zero. Example: kind " Image " with no file name gives kind "image" and
    // the image label as body.
    private fun buildPendingMediaMessage(
        threadId: String,
        clientMessageId: String,
        draft: ChatOutgoingMediaDraft,
        currentState: ChatUiState
    ): ChatMessageItem {
        val normalizedKind = draft.kind.trim().lowercase().ifEmpty { "text" }
        val fallbackBody = draft.fileName?.trim()?.takeIf { it.isNotEmpty() }
            ?: localMediaMessageLabel(normalizedKind)
        return ChatMessageItem(
            threadId = threadId,
            messageId = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = currentState.currentAccountId ?: repository.currentAccountId(),
            body = fallbackBody,
            createdAt = Instant.now().toString(),
            kind = normalizedKind,
            sendState = "pending",
            mediaMimeType = draft.mimeType.trim().takeIf { it.isNotEmpty() },
            fileName = draft.fileName?.trim()?.takeIf { it.isNotEmpty() },
            durationMs = draft.durationMs?.coerceAtLeast(0),
            mediaSource = draft.source?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    private fun localMediaMessageLabel(kind: String): String =
        when (kind.trim().lowercase()) {
            "image" -> "图片"
            "voice-note" -> "语音消息"
            "video" -> "视频"
            else -> "附件"
        }

    // Builds the pending card for a tool command. The decision wheel card is sent as the user and
    // uses the pending message id as its card id; the other cards are sent as "pelvania" with the
    // client id as card id. The space id comes from the skill state, or the relationship space
    // when that is blank.
    private fun buildPendingToolMessage(
        command: PairChatPelvaniaCommand,
        threadId: String,
        clientMessageId: String,
        currentState: ChatUiState,
        decisionWheelParticipantIds: List<String>? = null
    ): ChatMessageItem {
        val messageId = "pending-$clientMessageId"
        val createdAt = Instant.now().toString()
        val senderAccountId = currentState.currentAccountId ?: repository.currentAccountId()
        val spaceId = currentState.skillState.spaceId.trim().ifEmpty { null }
            ?: repository.currentRelationshipSpaceId()
        return when (command) {
            PairChatPelvaniaCommand.DECISION_WHEEL -> {
                // The given ids are used only when they are exactly two distinct, non-blank ids.
                val participantIds = decisionWheelParticipantIds
                    ?.map(String::trim)
                    ?.takeIf { ids ->
                        ids.size == 2 && ids.all(String::isNotEmpty) && ids.distinct().size == 2
                    }
                val participants = participantIds?.map { id ->
                    ChatDecisionWheelParticipant(accountId = id)
                } ?: listOf(
                    ChatDecisionWheelParticipant(
                        accountId = senderAccountId?.trim()?.ifEmpty { null },
                        displayName = "我"
                    ),
                    ChatDecisionWheelParticipant(displayName = "对方")
                )
                    // The decision wheel card uses the pending message id as its card id and is
                    // sent as the user. The other tool cards use clientMessageId and the "pelvania"
                    // sender.
                    ChatMessageItem(
                        threadId,
                        messageId,
                        clientMessageId,
                        senderAccountId,
                        "user",
                        "轮盘正在转动",
                        createdAt,
                        "decision-wheel-card",
                        sendState = "pending",
                        timelineCard = ChatTimelineCard(
                            cardId = messageId,
                            type = ChatTimelineCardType.DECISION_WHEEL,
                            title = "双人转盘",
                            body = "轮盘正在转动",
                            spaceId = spaceId,
                            actorAccountId = senderAccountId,
                            status = "pending",
                            decisionWheelParticipants = participants
                        )
                    )
            }
            PairChatPelvaniaCommand.TODAY_TOPIC -> {
                ChatMessageItem(
                    threadId,
                    messageId,
                    clientMessageId,
                    "pelvania",
                    "ai_pet",
                    "正在准备今日话题…",
                    createdAt,
                    "today-topic-card",
                    sendState = "pending",
                    timelineCard = ChatTimelineCard(
                        cardId = clientMessageId,
                        type = ChatTimelineCardType.TODAY_TOPIC,
                        title = "今日话题",
                        body = "正在准备今日话题…",
                        status = "active",
                        lifecycleStatus = "active",
                        contentAvailability = "available"
                    )
                )
            }
            // quizSessionId reuses clientMessageId until the real card replaces this message.
            PairChatPelvaniaCommand.TACIT_QUIZ -> {
                ChatMessageItem(
                    threadId,
                    messageId,
                    clientMessageId,
                    "pelvania",
                    "ai_pet",
                    "正在准备默契问题…",
                    createdAt,
                    "tacit-quiz-card",
                    sendState = "pending",
                    timelineCard = ChatTimelineCard(
                        cardId = clientMessageId,
                        type = ChatTimelineCardType.TACIT_QUIZ,
                        title = "默契问答",
                        body = "正在准备默契问题…",
                        quizSessionId = clientMessageId,
                        status = "pending",
                        contentAvailability = "available"
                    )
                )
            }
            PairChatPelvaniaCommand.CO_READING -> {
                ChatMessageItem(
                    threadId,
                    messageId,
                    clientMessageId,
                    "pelvania",
                    "ai_pet",
                    "正在准备共读卡…",
                    createdAt,
                    "co-reading-card",
                    sendState = "pending",
                    timelineCard = ChatTimelineCard(
                        cardId = clientMessageId,
                        type = ChatTimelineCardType.CO_READING,
                        title = "共读内容准备中",
                        summaryText = "稍等一下，共读卡马上就好。",
                        spaceId = spaceId,
                        actorAccountId = senderAccountId,
                        status = "preview",
                        entrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION.rawValue
                    )
                )
            }
            else -> ChatMessageItem(
                threadId = threadId,
                messageId = messageId,
                clientMessageId = clientMessageId,
                senderAccountId = "pelvania",
                senderType = "ai_pet",
                body = command.label,
                createdAt = createdAt,
                kind = "text",
                sendState = "pending"
            )
        }
    }

    // A blank server message id falls back to the pending id; the body falls back to the title
    // when it is null.
    internal fun buildTodayTopicMessage(
        threadId: String,
        clientMessageId: String,
        card: PairChatTodayTopicCard
    ): ChatMessageItem = ChatMessageItem(
        threadId = threadId,
        messageId = card.messageId.trim().ifEmpty { "pending-$clientMessageId" },
        clientMessageId = clientMessageId,
        senderAccountId = "pelvania",
        senderType = "ai_pet",
        body = card.body ?: card.title,
        createdAt = card.createdAt,
        kind = "today-topic-card",
        sendState = "sent",
        timelineCard = ChatTimelineCard(
            type = ChatTimelineCardType.TODAY_TOPIC,
            cardId = card.cardId,
            title = card.title,
            body = card.body,
            status = card.lifecycleStatus,
            spaceId = card.spaceId,
            actorAccountId = card.createdByAccountId,
            hint = card.hint,
            revisionId = card.revisionId,
            revisionNumber = card.revisionNumber,
            replacementCount = card.replacementCount,
            replacementsRemaining = card.replacementsRemaining,
            refreshAvailable = card.refreshAvailable,
            nextReplaceAllowedAt = card.nextReplaceAllowedAt,
            lifecycleStatus = card.lifecycleStatus,
            contentAvailability = card.contentAvailability,
            lastActivityAt = card.lastActivityAt,
            lastActivityActorAccountId = card.lastActivityActorAccountId,
            originalAppendSequence = card.originalAppendSequence,
            activitySequence = card.activitySequence,
            stateVersion = card.stateVersion,
            allowedActions = card.allowedActions
        )
    )

    // A snapshot without a draft card throws IllegalStateException. A blank draft id gives a
    // pending message id, while the card keeps the draft id as returned.
    internal fun buildCoReadingMessage(
        threadId: String,
        clientMessageId: String,
        snapshot: NativeCoReadingSnapshot,
    ): ChatMessageItem {
        val card = snapshot.draftCard ?: error("Core API returned an empty co-reading card.")
        val cardId = card.draftId.takeUnless { it.isBlank() } ?: "pending-$clientMessageId"
        return ChatMessageItem(
            threadId = threadId,
            messageId = cardId,
            clientMessageId = clientMessageId,
            senderAccountId = "pelvania",
            senderType = "ai_pet",
            body = card.poemTitle,
            createdAt = card.createdAt,
            kind = "co-reading-card",
            sendState = "sent",
            timelineCard = ChatTimelineCard(
                type = ChatTimelineCardType.CO_READING,
                title = card.poemTitle,
                body = card.poemLines.joinToString("\n").takeIf { it.isNotBlank() },
                cardId = card.draftId,
                author = card.poemAuthor,
                previewText = card.poemLines.joinToString("\n").takeIf { it.isNotBlank() },
                previewLines = card.poemLines,
                contentId = card.poemId,
                poemIndex = card.poemIndex,
                status = card.status,
                entrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION.rawValue,
                spaceId = card.spaceId,
                ownerAccountId = card.visibleToAccountId,
                updatedAt = card.updatedAt,
                startedAt = card.startedAt,
            ),
        )
    }

    // The question prompt becomes both body and summary, with a fixed text when there is no
    // question yet.
    private fun buildTacitQuizMessage(
        threadId: String,
        clientMessageId: String,
        actorView: TacitQuizActorView,
    ): ChatMessageItem {
        val session = actorView.session
        val summary = session.question?.prompt ?: "默契问题已准备好，点开开始回答。"
        val messageId = session.messageId.trim().ifEmpty { "pending-$clientMessageId" }
        return ChatMessageItem(
            threadId = threadId,
            messageId = messageId,
            clientMessageId = clientMessageId,
            senderAccountId = "pelvania",
            senderType = "ai_pet",
            body = summary,
            createdAt = session.createdAt,
            kind = "tacit-quiz-card",
            sendState = "sent",
            timelineCard = ChatTimelineCard(
                type = ChatTimelineCardType.TACIT_QUIZ,
                title = "默契问答",
                summaryText = summary,
                cardId = session.messageId,
                quizSessionId = session.quizSessionId,
                status = session.status,
                spaceId = session.spaceId,
                ownerAccountId = session.createdByAccountId,
                contentAvailability = session.contentAvailability,
                lastActivityAt = session.lastActivityAt,
                lastActivityActorAccountId = session.lastActivityActorAccountId,
                originalAppendSequence = session.originalAppendSequence,
                activitySequence = session.activitySequence,
                stateVersion = session.stateVersion,
            ),
        )
    }

    // Checks the pair and the selected account again before building the card. When the server
    // echoes a different client id it is kept as an alias, so lookups by either id find this
    // message.
    private fun buildDecisionWheelMessage(
        threadId: String,
        clientMessageId: String,
        response: PairChatDecisionWheelMessage,
        participantIds: List<String>,
    ): ChatMessageItem {
        val selectedAccountId = response.result.selectedAccountId
        val expectedParticipantIds = participantIds.map(String::trim)
        require(expectedParticipantIds.size == 2 && expectedParticipantIds.distinct().size == 2) {
            "Decision wheel participant pair is invalid."
        }
        require(selectedAccountId.trim() in expectedParticipantIds) {
            "Decision wheel result is outside the active pair."
        }
        val messageId = response.messageId.trim().ifEmpty { "pending-$clientMessageId" }
        val requestAlias = response.clientMessageId.trim().takeIf { it.isNotEmpty() && it != clientMessageId }
        return ChatMessageItem(
            threadId = threadId,
            messageId = messageId,
            clientMessageId = clientMessageId,
            senderAccountId = response.senderAccountId,
            senderType = "user",
            body = "轮盘选中了",
            createdAt = response.createdAt,
            kind = "decision-wheel-card",
            sendState = "sent",
            clientMessageIdAliases = requestAlias?.let { setOf(it) } ?: emptySet(),
            timelineCard = ChatTimelineCard(
                type = ChatTimelineCardType.DECISION_WHEEL,
                title = "双人转盘",
                summaryText = "轮盘选中了",
                cardId = messageId,
                spaceId = response.spaceId,
                ownerAccountId = response.senderAccountId,
                decisionWheelParticipants = expectedParticipantIds.map { ChatDecisionWheelParticipant(it) },
                decisionWheelResultAccountId = selectedAccountId,
                decisionWheelGeneratedAt = response.result.generatedAt,
                decisionWheelRandomMethod = response.result.randomMethod,
                decisionWheelAnimationPlayback = response.animationPlayback,
                decisionWheelRecallAllowed = response.recallAllowed,
                completedAt = response.createdAt,
            ),
        )
    }

    // The item is merged into the latest items of its own thread inside the lock; nothing is
    // committed if that thread is blank.
    internal fun commitLocalOutgoingMessage(item: ChatMessageItem): ChatThreadState? {
        return commitActiveThreadMessages(
            threadId = item.threadId,
            commit = { latestState ->
                repository.applyRealtime(item.threadId, latestState.items, listOf(item))
            },
        )
    }

    // Marks the message failed in the latest items, clears busy and the info banner and shows the
    // given error, which may be null.
    internal fun markLocalOutgoingMessageFailed(
        threadId: String,
        clientMessageId: String,
        errorMessage: String?,
        status: String? = null,
    ) {
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                repository.markFailedMessage(
                    threadId = threadId,
                    currentItems = latestState.items,
                    clientMessageId = clientMessageId,
                    status = status,
                )
            },
            publish = { latestState, committed ->
                ChatViewModelCommitCandidatePublish(latestState, committed).copy(
                    busy = false,
                    errorMessage = errorMessage,
                    infoMessage = null,
                )
            },
        )
    }

    // Makes sure a failed media message exists for this client id: an existing one, including one
    // matched by alias, is only marked failed; otherwise a failed item built from the draft is
    // merged in.
    private fun ensureLocalMediaMessageFailed(
        threadId: String,
        clientMessageId: String,
        draft: ChatOutgoingMediaDraft,
    ) {
        val normalizedMediaKind = draft.kind.trim().lowercase().ifEmpty { "text" }
        val failedItem = ChatMessageItem(
            threadId = threadId,
            messageId = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = _state.value.currentAccountId ?: repository.currentAccountId(),
            body = draft.fileName?.trim()?.takeIf { it.isNotEmpty() } ?: localMediaMessageLabel(normalizedMediaKind),
            createdAt = Instant.now().toString(),
            kind = normalizedMediaKind,
            sendState = "failed",
            mediaMimeType = draft.mimeType.trim().takeIf { it.isNotEmpty() },
            fileName = draft.fileName?.trim()?.takeIf { it.isNotEmpty() },
            durationMs = draft.durationMs?.coerceAtLeast(0),
            mediaSource = draft.source?.trim()?.takeIf { it.isNotEmpty() },
        )
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                val marked = repository.markFailedMessage(
                    threadId = threadId,
                    currentItems = latestState.items,
                    clientMessageId = clientMessageId,
                )
                // Insert the fallback item only when no existing message carries this client id.
                if (marked.items.any { it.clientMessageId == clientMessageId || clientMessageId in it.clientMessageIdAliases }) {
                    marked
                } else {
                    repository.applyRealtime(
                        threadId = threadId,
                        items = latestState.items,
                        incoming = listOf(failedItem),
                    )
                }
            },
        )
    }

    // Same rule as the media case, for a text message with its trimmed body and quote.
    internal fun ensureLocalTextMessageFailed(
        threadId: String,
        clientMessageId: String,
        text: String,
        quote: ChatMessageQuote?,
    ) {
        val failedItem = ChatMessageItem(
            threadId = threadId,
            messageId = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = _state.value.currentAccountId ?: repository.currentAccountId(),
            body = text.trim(),
            createdAt = Instant.now().toString(),
            kind = "text",
            sendState = "failed",
            quote = quote,
        )
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                val marked = repository.markFailedMessage(
                    threadId = threadId,
                    currentItems = latestState.items,
                    clientMessageId = clientMessageId,
                )
                // Insert the fallback item only when no existing message carries this client id.
                if (marked.items.any { it.clientMessageId == clientMessageId || clientMessageId in it.clientMessageIdAliases }) {
                    marked
                } else {
                    repository.applyRealtime(
                        threadId = threadId,
                        items = latestState.items,
                        incoming = listOf(failedItem),
                    )
                }
            },
        )
    }

    // Example: thread "t1", message "m9" and account "a" give the key "t1:m9:a"; any blank part
    // skips the update.
    private fun updateDecisionWheelAnimationKey(
        threadId: String,
        messageId: String,
        selectedAccountId: String,
    ) {
        // Built from the server message identity.
        val key = listOf(threadId.trim(), messageId.trim(), selectedAccountId.trim())
            .joinToString(":")
        if (key.split(":").any { it.isEmpty() }) return
        // The key is added only while the state still shows that thread.
        updateChatState(UpdateDecisionWheelAnimationKeyState(threadId, key))
    }

    // The body is the interaction type's outgoing summary, and the source is stored as its wire
    // value.
    internal fun buildPartnerInteractionMessage(
        threadId: String,
        messageId: String,
        clientMessageId: String,
        senderAccountId: String?,
        createdAt: String,
        sendState: String,
        kind: PairChatInteractionType,
        source: PairChatInteractionSource,
    ): ChatMessageItem {
        return ChatMessageItem(
            threadId = threadId,
            messageId = messageId,
            clientMessageId = clientMessageId,
            senderAccountId = senderAccountId,
            body = kind.outgoingSummary,
            createdAt = createdAt,
            kind = "emotion-ping",
            sendState = sendState,
            interactionType = kind,
            interactionSource = source.wireValue,
        )
    }

    // Fills gaps in a receipt message: the expected thread, a fallback sender, "sent" for a blank
    // send state and a fallback type. The fallback source is used only for "emotion-ping"
    // messages. A null item gives null, and a blank expected thread returns the message unchanged.
    internal fun reconcilePartnerInteractionReceiptMessage(
        item: ChatMessageItem?,
        expectedThreadId: String,
        fallbackSenderAccountId: String,
        fallbackType: PairChatInteractionType,
        fallbackSource: PairChatInteractionSource,
    ): ChatMessageItem? {
        val message = item ?: return null
        val messageKind = message.kind.trim().lowercase()
        val threadId = expectedThreadId.trim().takeIf(String::isNotEmpty) ?: return message
        return message.copy(
            threadId = threadId,
            senderAccountId = message.senderAccountId?.trim()?.takeIf(String::isNotEmpty) ?: fallbackSenderAccountId,
            sendState = message.sendState.trim().ifEmpty { "sent" },
            interactionType = message.interactionType ?: fallbackType,
            interactionSource = message.interactionSource
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: fallbackSource.takeIf {
                    messageKind == "emotion-ping"
                }?.wireValue,
        )
    }

    // Removes only pending "emotion-ping" items whose client id equals the trimmed id; a blank id
    // returns the list unchanged.
    internal fun withoutPendingPartnerInteraction(
        items: List<ChatMessageItem>,
        clientMessageId: String,
    ): List<ChatMessageItem> {
        val normalizedClientMessageId = clientMessageId.trim()
        if (normalizedClientMessageId.isEmpty()) return items
        return items.filterNot { item ->
            item.clientMessageId == normalizedClientMessageId
                && item.kind.trim().lowercase() == "emotion-ping"
                && item.sendState == "pending"
        }
    }

  // A draft waiting for its turn, with the thread it belongs to and the client id its pending
  // message carries.
  private data class QueuedMediaDraft(
    val threadId: String,
    val draft: ChatOutgoingMediaDraft,
    val clientMessageId: String,
  )

  internal fun releaseChatFailureMessage(error: Throwable, fallback: String): String {
    // Only a plain IllegalStateException wrapped by a send failure carries a user-facing message.
    val cause =
      when (error) {
        is ChatSendTextException -> error.cause
        is ChatSendMediaException -> error.cause
        else -> null
      }?.takeIf { it is IllegalStateException && it.javaClass == IllegalStateException::class.java }
    /**
     * Example: a send exception whose cause is a plain IllegalStateException with a non-blank
     * message shows that message; any other error goes through releaseUiFailureMessage with the
     * fallback.
     */
    return if (cause is IllegalStateException) {
      cause.message?.trim()?.takeIf { it.isNotEmpty() } ?: fallback
    } else {
      releaseUiFailureMessage(error, fallback)
    }
  }

  // Null when no account is known or the thread is blank; the relationship space may itself be
  // null.
  private fun draftJarScope(threadId: String = _state.value.threadId): PairChatDraftJarScope? {
    val accountId = repository.currentAccountId() ?: return null
    val normalizedThreadId = threadId.trim().takeIf { it.isNotEmpty() } ?: return null
    return PairChatDraftJarScope(
      accountId = accountId,
      relationshipSpaceId = repository.currentRelationshipSpaceId(),
      threadId = normalizedThreadId,
    )
  }

  // Empty when there is no draft jar repository or when the repository returns null.
  private fun readDraftJarEntries(threadId: String = _state.value.threadId): List<PairChatDraftJarEntry> =
    pairChatDraftJarRepository?.readEntries(draftJarScope(threadId)).orEmpty()

  // Trims the cursor and turns a blank one into null.
  internal fun normalizedNextCursor(nextCursor: String?): String? =
    nextCursor?.trim()?.takeIf { it.isNotEmpty() }

  internal fun hasMoreHistory(): Boolean = !activeThreadNextCursor.isNullOrBlank()

  // An error message takes precedence over an info message; with neither, the state is left alone.
  // The returned job is already complete.
  private fun completedJob(errorMessage: String? = null, infoMessage: String? = null): Job {
    if (errorMessage != null) {
      updateChatState { it.copy(errorMessage = errorMessage) }
    } else if (infoMessage != null) {
      updateChatState { it.copy(infoMessage = infoMessage) }
    }
    val job = Job()
    job.complete()
    return job
  }

  private fun beginOutgoingOperation() {
    activeOutgoingOperationCount += 1
  }

  // The count never goes below zero. Example: from 1 it drops to 0 and returns false; from 0 it
  // stays 0 and returns false.
  internal fun finishOutgoingOperation(): Boolean {
    activeOutgoingOperationCount = (activeOutgoingOperationCount - 1).coerceAtLeast(0)
    return activeOutgoingOperationCount > 0
  }

  internal fun hasActiveOutgoingOperations(): Boolean = activeOutgoingOperationCount > 0

  // Sends only the queue's head and only while nothing is sending, the head's thread is active and
  // the chat is not locked. A head for another thread holds back the drafts behind it. The next
  // draft goes out when the send started here finishes and flushes again.
  internal fun flushQueuedMediaDraftIfIdle() {
    val nextDraft = pendingMediaDraftQueue.firstOrNull() ?: return
    val snapshot = _state.value
    val threadId = snapshot.threadId.trim()
    if (
      snapshot.sending ||
      threadId.isBlank() ||
      threadId != nextDraft.threadId ||
      snapshot.skillState.isChatLocked
    ) {
      return
    }
    pendingMediaDraftQueue.removeFirst()
    logDebug(
      "flushQueuedMediaDraftIfIdle kind=${nextDraft.draft.kind} threadId=$threadId clientMessageId=${nextDraft.clientMessageId}",
    )
    sendMediaDraft(
      draft = nextDraft.draft,
      clientMessageId = nextDraft.clientMessageId,
    )
  }

  // Rebuilds the queue in its original order without the first draft that matches thread and
  // client id.
  private fun removeQueuedMediaDraft(
    threadId: String,
    clientMessageId: String,
  ): Boolean {
    if (pendingMediaDraftQueue.isEmpty()) return false
    val remaining = ArrayDeque<QueuedMediaDraft>()
    var removed = false
    while (pendingMediaDraftQueue.isNotEmpty()) {
      val item = pendingMediaDraftQueue.removeFirst()
      if (!removed && item.threadId == threadId && item.clientMessageId == clientMessageId) {
        removed = true
      } else {
        remaining.addLast(item)
      }
    }
    pendingMediaDraftQueue.addAll(remaining)
    return removed
  }

  // Voice notes, images and videos are the kinds that count as pending media, compared in lower
  // case with the root locale.
  private fun isCancelablePendingMediaKind(kind: String): Boolean =
    kind.trim().lowercase(Locale.ROOT) in setOf("voice-note", "image", "video")

  // Cancels the previous sync, then syncs only the active thread's items while the surface stays
  // active. The result is committed as a candidate, so it is skipped if the thread changed
  // meanwhile.
  private fun enqueueVisibleReadSync(threadId: String) {
    val normalizedThreadId = threadId.trim()
    stopReadSync()
    if (!realtimeSurfaceActive || normalizedThreadId.isEmpty()) return
    val nextJob = scope.launch {
      try {
        val visibleItems =
          synchronized(messageStateCommitLock) {
            _state.value.takeIf { it.threadId.trim() == normalizedThreadId }?.items
          } ?: return@launch
        if (!realtimeSurfaceActive) return@launch
        val synced = repository.syncVisibleMessagesRead(normalizedThreadId, visibleItems)
        if (!realtimeSurfaceActive) return@launch
        commitActiveThreadCandidate(synced)
      } catch (_: Exception) {
        // Read sync is best-effort; failures are ignored.
      }
    }
    readSyncJob = nextJob
  }

  // Any Throwable from Log.i is swallowed, so logging cannot fail a caller.
  internal fun logDebug(message: String) {
    try {
      Log.i("ChatViewModel", message)
    } catch (_: Throwable) {
    }
  }

  // Built from the decision carried by the exception; a kind missing from the candidate defaults
  // to "text". The partner busy status comes from a fresh snapshot when that loads, otherwise from
  // the current state.
  internal suspend fun buildPendingBusyPrompt(
    error: ChatBusyDecisionRequiredException,
  ): PendingBusyPrompt {
    val currentState = _state.value
    val refreshedSnapshot = runCatching {
      pairChatSkillRepository?.loadBusyStatusSnapshot()
    }.getOrNull()
    val partnerBusyStatus =
      refreshedSnapshot?.partnerBusyStatus ?: currentState.skillState.partnerBusyStatus
    return PendingBusyPrompt(
      decisionId = error.decision.decisionId,
      intentKind = error.decision.candidate?.kind ?: "text",
      clientMessageId = error.clientMessageId,
      draftText = error.draftText,
      busyStatus = partnerBusyStatus,
      prompt =
        BusyPromptDescriptor(
          showAiPrompt = true,
          promptText = defaultBusyPromptText(),
          deadlineAt = error.decision.deadlineAt,
        ),
      allowedActions = error.decision.allowedActions.toSet(),
    )
  }
}

/**
 * True when the thread id is not blank and the chat is not locked.
 */
internal fun canSendPartnerInteraction(
    threadId: String,
    busy: Boolean,
    isChatLocked: Boolean,
): Boolean =
    !threadId.isNullOrBlank() &&
        !isChatLocked

/**
 * The loop runs only for an active surface and a non-blank thread id.
 */
internal fun shouldRunChatRealtimeLoop(
    surfaceActive: Boolean,
    threadId: String,
): Boolean {
    return surfaceActive && !threadId.isNullOrBlank()
}
