package com.pelvania.mobile.chat

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : ViewModel() {
    internal val repository: ChatRepository = ChatRepository(app)
    private val messageStateCommitLock = Any()
    private val scope: CoroutineScope = viewModelScope
    /**
     * Must stay after the repository property: Kotlin runs property initializers in declaration
     * order, and this one reads the account id and base URL from the repository.
     */
    internal val _state = MutableStateFlow(
        ChatUiState(
            currentAccountId = repository.currentAccountId(),
            apiBaseUrl = repository.currentApiBaseUrl()
        )
    )
    private val state: StateFlow<ChatUiState> = _state

    private var readSyncJob: Job? = null
    private var realtimeJob: Job? = null
    /**
     * Volatile so the realtime loop sees changes written from other threads.
     */
    @Volatile private var realtimeSurfaceActive = false

    private fun restartRealtimeLoop(threadId: String) {
        // Cancels any running loop first so at most one loop is tracked in realtimeJob.
        stopRealtimeLoop()
        if (!shouldRunChatRealtimeLoop(realtimeSurfaceActive, threadId)) return
        realtimeJob = scope.launch {
            // Clearing realtimeSurfaceActive ends the loop at the next check, after the current
            // delay, even without cancelling the job.
            while (isActive && realtimeSurfaceActive) {
                val delayMs = consumeRealtimeOnceInternal()
                delay(delayMs)
            }
        }
    }

    /**
     * A loop that is still active is kept even if threadId differs from the one it started with;
     * only a missing or finished job is restarted.
     */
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

    /**
     * A blank threadId returns null and leaves the state untouched. Otherwise the return value is
     * whatever the commit lambda produced inside updateChatState, the same value passed to
     * publish.
     */
    internal fun commitActiveThreadMessages(
        threadId: String,
        commit: ChatUiState.() -> ChatThreadState?,
        publish: (ChatUiState, ChatThreadState?) -> ChatUiState = ::defaultActiveThreadPublish
    ): ChatThreadState? {
        val normalizedThreadId = threadId.trim()
        if (normalizedThreadId.isEmpty()) return null
        var committedState: ChatThreadState? = null
        updateChatState { current ->
            val nextState = current.commit()
            committedState = nextState
            publish(current, nextState)
        }
        return committedState
    }

    internal fun commitActiveThreadCandidate(
        threadState: ChatThreadState,
        publish: (ChatUiState, ChatThreadState?) -> ChatUiState = ::defaultCandidatePublish
    ): ChatThreadState? {
        val normalizedThreadId = threadState.threadId.trim()
        return commitActiveThreadMessages(
            threadId = normalizedThreadId,
            commit = {
                val mirroredThread = if (threadId.trim() == normalizedThreadId) {
                    // If replacing the mirror throws, the caller's threadState is committed
                    // instead, so the commit still goes ahead.
                    runCatching {
                        repository.replaceMirroredThread(threadState)
                    }.getOrDefault(threadState)
                } else {
                    threadState
                }
                storeCandidate(threadId = normalizedThreadId, preferRepositoryItems = false) {
                    applyingCandidateSession(repository.committedActiveState(mirroredThread))
                }
            },
            publish = publish
        )
    }

    /**
     * Read under messageStateCommitLock. The shown thread uses live state items. Any other thread
     * reads the repository mirror, and an empty list is returned when no mirror exists.
     */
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

    /**
     * Pending ids are "pending-" plus clientMessageId, e.g. "pending-abc" for "abc", in every
     * builder here. createdAt is the ISO-8601 text of Instant.now().
     */
    internal fun buildPendingTextMessage(
        threadId: String,
        clientMessageId: String,
        text: String,
        quote: ChatMessageQuote?,
        currentState: ChatUiState
    ): ChatMessageItem = ChatMessageItem(
        threadId = threadId,
        id = "pending-$clientMessageId",
        clientMessageId = clientMessageId,
        senderAccountId = currentState.currentAccountId ?: repository.currentAccountId(),
        body = text.trim(),
        createdAt = Instant.now().toString(),
        kind = "text",
        messageStatus = "pending",
        quote = quote
    )

    private fun buildPendingMediaMessage(
        threadId: String,
        clientMessageId: String,
        draft: ChatOutgoingMediaDraft,
        currentState: ChatUiState
    ): ChatMessageItem {
        // A kind of " Image " becomes "image", and a blank kind becomes "text". The body is the
        // trimmed file name, or the kind label when there is no name.
        val normalizedKind = draft.kind.trim().lowercase().ifEmpty { "text" }
        val fallbackBody = draft.fileName?.trim()?.takeIf { it.isNotEmpty() }
            ?: localMediaMessageLabel(normalizedKind)
        return ChatMessageItem(
            threadId = threadId,
            id = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = currentState.currentAccountId ?: repository.currentAccountId(),
            body = fallbackBody,
            createdAt = Instant.now().toString(),
            kind = normalizedKind,
            messageStatus = "pending",
            attachmentMimeType = draft.mimeType.trim().takeIf { it.isNotEmpty() },
            attachmentFileName = draft.fileName?.trim()?.takeIf { it.isNotEmpty() },
            attachmentDurationMs = draft.durationMs?.coerceAtLeast(0),
            attachmentSource = draft.source?.trim()?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Unknown kinds, including "text", get the generic label.
     */
    private fun localMediaMessageLabel(kind: String): String =
        when (kind.trim().lowercase()) {
            "image" -> "图片"
            "voice-note" -> "语音消息"
            "video" -> "视频"
            else -> "附件"
        }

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
        // A blank skill space id falls back to the repository's relationship space id, which may
        // itself be null.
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
                // Fallback pair: the sender (accountId null when blank) and a counterpart with no
                // account id.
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
                        messageStatus = "pending",
                        timelineCard = ChatTimelineCard(
                            id = messageId,
                            type = ChatTimelineCardType.DECISION_WHEEL,
                            title = "双人转盘",
                            body = "轮盘正在转动",
                            relationshipSpaceId = spaceId,
                            createdByAccountId = senderAccountId,
                            status = "pending",
                            decisionWheelParticipants = participants,
                            decisionWheelStatus = "local_pending",
                            decisionWheelResultRevealed = false,
                            createdAt = createdAt
                        )
                    )
            }
            // The card is marked active/available while its body is still a placeholder.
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
                    messageStatus = "pending",
                    timelineCard = ChatTimelineCard(
                        id = clientMessageId,
                        type = ChatTimelineCardType.TODAY_TOPIC,
                        title = "今日话题",
                        body = "正在准备今日话题…",
                        status = "active",
                        availability = "active",
                        contentAvailability = "available"
                    )
                )
            }
            // tacitQuizId reuses clientMessageId until the real card replaces this message.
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
                    messageStatus = "pending",
                    timelineCard = ChatTimelineCard(
                        id = clientMessageId,
                        type = ChatTimelineCardType.TACIT_QUIZ,
                        title = "默契问答",
                        body = "正在准备默契问题…",
                        tacitQuizId = clientMessageId,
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
                    messageStatus = "pending",
                    timelineCard = ChatTimelineCard(
                        id = clientMessageId,
                        type = ChatTimelineCardType.CO_READING,
                        title = "共读内容准备中",
                        subtitle = "稍等一下，共读卡马上就好。",
                        coReadingStatusText = "稍等一下，共读卡马上就好。",
                        relationshipSpaceId = spaceId,
                        createdByAccountId = senderAccountId,
                        status = "preview",
                        coReadingEntrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION.rawValue
                    )
                )
            }
            else -> ChatMessageItem(
                threadId = threadId,
                id = messageId,
                clientMessageId = clientMessageId,
                senderAccountId = "pelvania",
                senderLabel = "ai_pet",
                body = command.label,
                createdAt = createdAt,
                kind = "text",
                messageStatus = "pending"
            )
        }
    }

    /**
     * A blank server messageId falls back to the pending id, so the pending message can be
     * matched. A null body falls back to the title. lifecycleStatus feeds both status and
     * availability.
     */
    internal fun buildTodayTopicMessage(
        threadId: String,
        clientMessageId: String,
        card: PairChatTodayTopicCard
    ): ChatMessageItem = ChatMessageItem(
        threadId = threadId,
        id = card.messageId.trim().ifEmpty { "pending-$clientMessageId" },
        clientMessageId = clientMessageId,
        senderAccountId = "pelvania",
        senderLabel = "ai_pet",
        body = card.body ?: card.title,
        createdAt = card.createdAt,
        kind = "today-topic-card",
        messageStatus = "sent",
        timelineCard = ChatTimelineCard(
            type = ChatTimelineCardType.TODAY_TOPIC,
            id = card.cardId,
            title = card.title,
            body = card.body,
            status = card.lifecycleStatus,
            relationshipSpaceId = card.spaceId,
            createdByAccountId = card.createdByAccountId,
            hint = card.hint,
            revisionId = card.revisionId,
            revisionNumber = card.revisionNumber,
            replacementCount = card.replacementCount,
            replacementsRemaining = card.replacementsRemaining,
            refreshAvailable = card.refreshAvailable,
            nextReplaceAllowedAt = card.nextReplaceAllowedAt,
            availability = card.lifecycleStatus,
            contentAvailability = card.contentAvailability,
            lastActivityAt = card.lastActivityAt,
            lastActivityActorAccountId = card.lastActivityActorAccountId,
            originalAppendSequence = card.originalAppendSequence,
            activitySequence = card.activitySequence,
            stateVersion = card.stateVersion,
            allowedActions = card.allowedActions
        )
    )

}
