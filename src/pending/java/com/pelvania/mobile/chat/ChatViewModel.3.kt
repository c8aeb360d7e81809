package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel : ViewModel() {
    private val repository: ChatRepository
    private val pelvaniaRepository: PairChatPelvaniaRepository?
    private val coReadingRepository: CoReadingRepository
    private val scope: CoroutineScope
    private val _state: MutableStateFlow<ChatUiState>

    fun confirmPelvaniaCard(card: PairChatPelvaniaCard): Job {
        val confirmationRef = card.confirmationRef?.trim().orEmpty()
        if (confirmationRef.isNotEmpty()) {
            // Only undecided cards, or cards that failed and were rebuilt for retry, send a
            // decision; any other status makes the tap a no-op.
            val confirmed =
                card.confirmationStatus == null ||
                card.confirmationStatus == "pending" ||
                card.responseType == "retryable_error"
            if (!confirmed) return completedJob()
            return decideAgentToolConfirmation(card = card, decision = "accept")
        }
        // A non-null text wins even when it trims to empty, so body is used only when text is
        // null.
        val replyPrefill = card.text?.trim()
            ?: card.body?.trim()
            ?: ""
        if (replyPrefill.isNotEmpty()) updateComposerText(replyPrefill)
        dismissPelvaniaCard()
        return completedJob()
    }

    fun rejectPelvaniaCard(card: PairChatPelvaniaCard): Job {
        val confirmationRef = card.confirmationRef?.trim().orEmpty()
        if (confirmationRef.isNotEmpty()) {
            // A card that already has a non-pending status is only dismissed locally; no reject is
            // sent.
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
        // A blank or missing key falls back to one derived from the reference, so every retry of
        // the same card sends the same key. For example, reference "abc" gives
        // "android-agent-confirmation-abc".
        val idempotencyKey = card.confirmationDecisionIdempotencyKey
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "android-agent-confirmation-$confirmationRef"
        // The card is shown again before the request so a dismissed or replaced card comes back
        // while the decision is in flight.
        updateChatState {
            it.copy(
                pelvaniaCardState = PelvaniaCardUiState.Display(card),
            )
        }
        return scope.launch {
            try {
                val result = repo.decideAgentToolConfirmation(
                    confirmationId = confirmationRef,
                    decision = decision,
                    idempotencyKey = idempotencyKey,
                )
                val followUpCard = result.followUpCard
                // A delayed result takes priority over any follow-up card; it becomes a pending
                // marker that keeps the follow-up card's id and kind when present.
                val followUpState = if (result.isDelayed) {
                    PelvaniaCardUiState.DecisionPending(
                        cardId = followUpCard?.cardId ?: card.cardId,
                        cardKind = followUpCard?.cardKind ?: card.cardKind,
                        decision = if (decision == "accept") "确认" else "拒绝",
                    )
                } else if (followUpCard != null) {
                    PelvaniaCardUiState.Display(followUpCard)
                } else if (decision == "reject") {
                    PelvaniaCardUiState.Dismissed(
                        cardId = card.cardId,
                        message = "已取消。",
                    )
                } else {
                    PelvaniaCardUiState.Dismissed(card.cardId)
                }
                updateChatState { it.copy(pelvaniaCardState = followUpState) }
            } catch (error: Exception) {
                updateChatState {
                    // The retry card is marked pending and retryable_error, which are exactly the
                    // states confirmPelvaniaCard and rejectPelvaniaCard still send for, so a second
                    // tap resends with the same idempotency key.
                    val retryCard = card.copy(
                        confirmationStatus = "pending",
                        responseType = "retryable_error",
                        title = card.title ?: "这次要确认一次",
                        body = card.body
                            ?: error.message?.takeIf { message -> message.isNotBlank() }
                            ?: "确认卡这次没有回来，再试一次也可以。",
                        danmu = null,
                        confirmationStatusText = null,
                    )
                    it.copy(pelvaniaCardState = PelvaniaCardUiState.Display(retryCard))
                }
            }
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
                // A caller-supplied id is reused for the pending tool message, so resending with
                // the same id targets the same message.
                val toolId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: repository.newMessageAttemptId()
                val optimistic = buildPendingToolMessage(
                    command = command,
                    threadId = threadId,
                    clientMessageId = toolId,
                    state = snapshot,
                )
                updateChatState { it.copy(pelvaniaCardState = null) }
                // The optimistic message is committed before the coroutine starts, and the
                // coroutine reads the state again so it sees that message.
                commitLocalOutgoingMessage(optimistic)
                val repo = pelvaniaRepository
                scope.launch {
                    val latest = _state.value
                    repository.runTodayTopicCommand(
                        isOnline = entrySurface.supportsTodayTopic,
                        threadId = threadId,
                        currentState = latest,
                        updateState = { next -> updateChatState { next } },
                        clientMessageId = toolId,
                    )
                    // With no Pelvania repository, null is passed to the daily topic selection
                    // after the command runs.
                    val daily = selectPelvaniaChatDailyTopic(repo?.getCurrentDailyTopic())
                    repository.applyTopicEventCardForTodayTopicCommand(daily)
                }
            }

            PairChatPelvaniaCommand.TACIT_QUIZ -> createTacitQuiz(clientMessageId = clientMessageId)

            PairChatPelvaniaCommand.DECISION_WHEEL -> createDecisionWheel(clientMessageId = clientMessageId)

            PairChatPelvaniaCommand.CO_READING -> {
                // Co-reading is refused from every entry surface except the plus menu.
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
                    state = snapshot,
                )
                updateChatState { it.copy(pelvaniaCardState = null) }
                commitLocalOutgoingMessage(optimistic)
                val coReadingRepo = coReadingRepository
                scope.launch {
                    val latest = _state.value
                    repository.runCoReadingPreSourceCommand(
                        coReadingRepository = coReadingRepo,
                        threadId = threadId,
                        currentState = latest,
                        updateState = { next -> updateChatState { next } },
                        clientMessageId = toolId,
                    )
                }
            }

            // Cooldown only clears the current card and starts no work.
            PairChatPelvaniaCommand.COOLDOWN -> {
                updateChatState { it.copy(pelvaniaCardState = null) }
                completedJob()
            }

            PairChatPelvaniaCommand.MEDIATE,
            PairChatPelvaniaCommand.GIVE_STEP,
            -> {
                val repo = pelvaniaRepository ?: return completedJob("当前无法连接聆伴，请稍后再试。")
                // The thread is resolved inside the coroutine, so the pending card is shown only
                // after a thread id is found; a missing thread sets an error and leaves no card.
                updateChatState { it.copy(error = null, pelvaniaCardState = null) }
                scope.launch {
                    try {
                        val tid = resolvePelvaniaCommandThreadId()
                        if (tid.isNullOrEmpty()) {
                            updateChatState {
                                it.copy(error = "当前聊天还没准备好，请稍后再试。")
                            }
                            return@launch
                        }
                        updateChatState {
                            it.copy(error = null, pelvaniaCardState = PelvaniaCardUiState.Pending)
                        }
                        val card = repo.runPrivateCommand(command = command, threadId = tid)
                        updateChatState {
                            it.copy(
                                pelvaniaCardState = PelvaniaCardUiState.Display(card),
                            )
                        }
                    } catch (error: Exception) {
                        // On failure the card is cleared and the exception message, or a fallback,
                        // goes to the error field.
                        updateChatState {
                            it.copy(
                                error = error.message ?: "这次没接住一键指令，稍后再点。",
                                pelvaniaCardState = null,
                            )
                        }
                    }
                }
            }
        }
    }

    fun refreshTodayTopicCard(cardId: String): Job {
        val normalizedCardId = cardId.trim()
        // A blank card id does nothing and leaves the current card and error unchanged.
        if (normalizedCardId.isEmpty()) return completedJob()
        val repo = pelvaniaRepository
            ?: return completedJob("当前无法刷新话题卡，请稍后再试。")
        updateChatState {
            it.copy(
                pelvaniaCardState = PelvaniaCardUiState.Pending,
                error = null,
            )
        }
        return scope.launch {
            try {
                val result = repo.refreshTodayTopicCard(cardId = normalizedCardId)
                val followUpCard = result.followUpCard
                val followUpState = if (result.isDelayed) {
                    PelvaniaCardUiState.DecisionPending(
                        cardId = followUpCard?.cardId ?: normalizedCardId,
                        cardKind = followUpCard?.cardKind ?: PairChatPelvaniaCardKind.TODAY_TOPIC,
                        decision = "refresh",
                    )
                } else {
                    // When the result is not delayed and has no follow-up card, the state becomes
                    // null and the pending card is cleared.
                    followUpCard?.let(PelvaniaCardUiState::Display)
                }
                updateChatState { it.copy(pelvaniaCardState = followUpState) }
            } catch (error: Exception) {
                updateChatState {
                    // On failure a retryable today-topic card is built from the requested id, so
                    // the user can refresh the same card again.
                    it.copy(
                        pelvaniaCardState = PelvaniaCardUiState.Display(
                            PairChatPelvaniaCard(
                                cardId = normalizedCardId,
                                cardKind = PairChatPelvaniaCardKind.TODAY_TOPIC,
                                title = "这次要确认一次",
                                body = error.message?.takeIf { message -> message.isNotBlank() }
                                    ?: "话题卡这次没刷出来，再试一次也可以。",
                                responseType = "retryable_error",
                                cards = emptyList(),
                            ),
                        ),
                    )
                }
            }
        }
    }
}
