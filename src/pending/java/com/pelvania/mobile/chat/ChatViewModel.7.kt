package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel internal constructor(
    private val threadId: String,
    private val repository: ChatRepository,
    private val currentAccountId: String?,
    private val realtimeClient: ChatRealtimeClient,
    private val resumeTokenStore: ChatResumeTokenStore,
    private val outgoingIdentityStore: ChatOutgoingIdentityStore,
    private val compatibilityWarningStore: ChatCompatibilityWarningStore,
    private val pairChatSkillRepository: PairChatSkillRepository? = null,
    private val pairChatInteractionRepository: PairChatInteractionRepository =
        DefaultPairChatInteractionRepository(
            LiveChatApiClient(ChatApiConfig.fromEnvironment(), authTokenProvider = { null }),
        ),
    private val peerReviveDeepLinkBuilder: PeerReviveDeepLinkBuilder? = null,
    private val realtimeReconnectDelaysMs: List<Long> = DEFAULT_REALTIME_RECONNECT_DELAYS_MS,
    private val realtimeConnectTimeoutMs: Long = DEFAULT_REALTIME_CONNECT_TIMEOUT_MS,
    private val realtimeMaxReconnectAttempts: Int = DEFAULT_REALTIME_MAX_RECONNECT_ATTEMPTS,
    private val realtimeJitterRatio: Double = DEFAULT_REALTIME_JITTER_RATIO,
    private val reconcileIntervalMs: Long = DEFAULT_RECONCILE_INTERVAL_MS,
    private val realtimeRandom: Random = Random.Default,
) : ViewModel() {
    // This public constructor takes only the required stores. Every optional dependency gets the
    // same default as the internal constructor.
    constructor(
        threadId: String,
        repository: ChatRepository,
        currentAccountId: String?,
        realtimeClient: ChatRealtimeClient,
        resumeTokenStore: ChatResumeTokenStore,
        outgoingIdentityStore: ChatOutgoingIdentityStore,
        compatibilityWarningStore: ChatCompatibilityWarningStore,
    ) : this(
        threadId = threadId,
        repository = repository,
        currentAccountId = currentAccountId,
        realtimeClient = realtimeClient,
        resumeTokenStore = resumeTokenStore,
        outgoingIdentityStore = outgoingIdentityStore,
        compatibilityWarningStore = compatibilityWarningStore,
        pairChatSkillRepository = null,
        pairChatInteractionRepository = DefaultPairChatInteractionRepository(
            LiveChatApiClient(ChatApiConfig.fromEnvironment(), authTokenProvider = { null }),
        ),
        peerReviveDeepLinkBuilder = null,
        realtimeReconnectDelaysMs = DEFAULT_REALTIME_RECONNECT_DELAYS_MS,
        realtimeConnectTimeoutMs = DEFAULT_REALTIME_CONNECT_TIMEOUT_MS,
        realtimeMaxReconnectAttempts = DEFAULT_REALTIME_MAX_RECONNECT_ATTEMPTS,
        realtimeJitterRatio = DEFAULT_REALTIME_JITTER_RATIO,
        reconcileIntervalMs = DEFAULT_RECONCILE_INTERVAL_MS,
        realtimeRandom = Random.Default,
    )

    private val authoritativeClock = ChatAuthoritativeClock()
    private val supervisor = SupervisorJob()
    // `Main.immediate` runs launched work at once when the caller is already on the main thread.
    private val scope = CoroutineScope(supervisor + Dispatchers.Main.immediate)
    private val partnerBusyBridgeScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Only a breaker opening in the GLOBAL scope switches realtime to degraded polling with a
    // warning. Other scopes leave the state unchanged.
    private val realtimeBreaker = ChatRealtimeCircuitBreaker(
        sink = { circuitScope, _ ->
            if (circuitScope == ChatRealtimeBreakerScope.GLOBAL) {
                updateChatState { it.withRealtimeCircuitState(RealtimeState.DEGRADED_POLLING, emitWarning = true) }
            } else {
                updateChatState { it }
            }
        },
    )
    private val _state = MutableStateFlow(ChatUiState(threadId = threadId, currentAccountId = currentAccountId))
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private val _console = MutableStateFlow(
        ChatAppConsoleState(
            items = listOf(
                AppConsoleTimelineItem(
                    id = "bootstrap-console",
                    kind = AppConsoleTimelineKind.TURN_SUMMARY,
                    text = "连接诊断将在链路阶段后写入这里。",
                    timestamp = "bootstrap",
                    threadId = threadId,
                ),
            ),
        ),
    )
    private val messageStateCommitLock = Any()
    private val failedMediaDrafts = mutableMapOf<String, ChatOutgoingMediaDraft>()
    private val queuedMediaDraftJobs = mutableListOf<QueuedMediaDraftJob>()
    private val handoffToPeerReviveForTest = AtomicBoolean(false)

    private var realtimeJob: Job? = null
    private var mediaDraftQueueJob: Job? = null
    private var activeMediaSendJob: Job? = null
    private var activeMediaSendClientMessageId: String? = null
    private var reconcileJob: Job? = null
    private var outgoingOperationCount = 0
    private var realtimeStateToken = 0L
    private var messageStateVersion = 0L

    fun retryFailedMessage(message: ChatMessageItem): Job {
        val current = _state.value
        val currentThreadId = current.threadId.trim()
        // Local media is retryable only while both the file path and the MIME type are still
        // present.
        val canRetryLocalMedia = isCancelablePendingMediaKind(message.kind) &&
            !message.localAttachmentPath.isNullOrBlank() &&
            !message.mediaMimeType.isNullOrBlank()
        if (currentThreadId.isEmpty() ||
            currentThreadId != message.threadId.trim() ||
            message.sendState != "failed" ||
            current.skillState.isChatLocked
        ) {
            // Rejected retries still return a completed Job, so callers can always join the
            // result.
            return Job().also { it.complete() }
        }
        // A non-retryable failure is checked before any other retry path, so not even a kept media
        // draft is resent for it.
        if (message.status.trim().equals("failed_nonretryable", ignoreCase = true)) {
            return completedJob("这项操作未完成，服务端不会继续执行。")
        }
        // A media draft kept from the failed send is resent as is.
        message.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }?.let { normalizedClientMessageId ->
            failedMediaDrafts[normalizedClientMessageId]?.let { draft ->
                return sendMediaDraft(draft, normalizedClientMessageId)
            }
        }
        if (canRetryLocalMedia) {
            return retryFailedMediaInternal(message)
        }
        if (isCancelablePendingMediaKind(message.kind)) {
            // The media kind matched, but the local file or MIME type is gone, so only a hint is
            // shown.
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
            // A failed timeline card is retried by rerunning its command under its original client
            // message id.
            return runPelvaniaCommand(timelineCommand, PairChatPelvaniaEntrySurface.PLUS_MENU, message.clientMessageId)
        }
        if (message.kind.trim().equals("emotion-ping", ignoreCase = true)) {
            val interactionType = message.interactionType ?: resolvePairChatInteractionType(
                message.kind,
                message.body,
                message.interactionType?.wireValue,
            )
            // An unknown or missing stored source falls back to an avatar single tap.
            val source = PairChatInteractionSource.entries.firstOrNull { it.wireValue == message.interactionSource }
                ?: PairChatInteractionSource.AVATAR_SINGLE_TAP
            if (interactionType != null) {
                return sendPartnerInteraction(interactionType, source, message.clientMessageId)
            }
        }
        // An empty body with no other retry path does nothing.
        if (message.body.trim().isEmpty()) {
            return Job().also { it.complete() }
        }
        // The original client message id and quote are reused. `skipTone = true` is passed for the
        // resend.
        return sendTextInternal(message.body, message.clientMessageId, message.quote, skipTone = true)
    }

    fun cancelPendingMedia(message: ChatMessageItem): Job {
        val currentThreadId = _state.value.threadId.trim()
        // Without a client message id there is nothing to match against, so the call is a no-op.
        val normalizedClientMessageId = message.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: return completedJob()
        // The active job is read once here, so the checks and the cancel below act on the same
        // job.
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
            // The count is released before the commit so that the `busy` flag written with the
            // trimmed items already excludes this upload.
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
                    )
                },
            )
            // The job is cancelled only after its pending message is dropped from state. The
            // active slot was cleared above, so the flush below can start the next queued draft.
            job.cancel()
            flushQueuedMediaDraftIfIdle()
            return job
        }
        // Media still waiting in the queue.
        if (removeQueuedMediaDraft(currentThreadId, normalizedClientMessageId)) {
            // This discards any draft kept from an earlier failed send under the same id, so a
            // later retry cannot resend cancelled media.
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

    fun toggleOwnBusy(): Job {
        // Without a skill repository, toggling is a no-op.
        val skillRepository = pairChatSkillRepository ?: return Job().also { it.complete() }
        return scope.launch {
            try {
                // The current status is read under the commit lock so it is not taken mid-commit.
                val ownBusyStatus = synchronized(messageStateCommitLock) {
                    _state.value.skillState.ownBusyStatus
                }
                val summary = skillRepository.toggleOwnBusy(ownBusyStatus)
                // The snapshot is optional; the toggle result alone is enough to update the state.
                val snapshot = runCatching { skillRepository.loadBusyStatusSnapshot() }.getOrNull()
                updateChatState {
                    it.copy(skillState = it.skillState.copy(ownBusyStatus = summary, busyStatusSnapshot = snapshot))
                }
            } catch (e: Exception) {
                // Only a failed toggle sets an error. A failed snapshot just leaves the snapshot
                // null.
                updateChatState { it.copy(errorMessage = e.message) }
            }
        }
    }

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
        // A retry passes its old client message id so the same message is updated. Otherwise a
        // fresh local id is generated.
        val provisionalClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: "local-interaction-${UUID.randomUUID()}"
        val senderAccountId = current.currentAccountId ?: repository.currentAccountId()
        val spaceId = current.skillState.spaceId.trim().takeIf { it.isNotEmpty() }
        // The operation is counted before the pending entry is committed so that `busy =
        // hasActiveOutgoingOperations()` in the merge already reports it. Every exit after this
        // point must call `finishOutgoingOperation()` once.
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
            // When the commit yields no state, nothing is sent, and the count taken above is
            // released here.
            finishOutgoingOperation()
            return completedJob()
        }
        return scope.launch {
            try {
                interactionRepository.sendInteraction(
                    threadId = currentThreadId,
                    senderAccountId = senderAccountId,
                    kind = kind,
                    source = source,
                    clientMessageId = provisionalClientMessageId,
                    spaceId = spaceId,
                )
            } catch (e: Exception) {
                // This uses the same ids as the pending entry ("pending-<clientMessageId>" and the
                // client message id), so the entry is rewritten with the "failed" send state
                // instead of being added as a new message.
                commitActiveThreadMessages(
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
                                    "failed",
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
                            errorMessage = e.message,
                        )
                    },
                )
            } finally {
                // This runs on success, failure and cancellation alike, balancing the
                // `beginOutgoingOperation()` above.
                finishOutgoingOperation()
            }
        }
    }
}
