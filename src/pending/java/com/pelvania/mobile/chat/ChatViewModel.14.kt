package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel : ViewModel() {
    private val repository = ChatRepository()
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state

    internal fun buildCoReadingMessage(
        threadId: String,
        clientMessageId: String,
        snapshot: NativeCoReadingSnapshot,
    ): ChatMessageItem {
        // A missing draft card throws IllegalStateException instead of producing an empty timeline
        // entry.
        val card = snapshot.draftCard ?: error("Core API returned an empty co-reading card.")
        // A blank draft id falls back to a "pending-" id built from the client id.
        val cardId = card.draftId.takeUnless { it.isBlank() } ?: "pending-$clientMessageId"
        return ChatMessageItem(
            threadId = threadId,
            id = cardId,
            clientMessageId = clientMessageId,
            senderAccountId = "pelvania",
            senderKind = "ai_pet",
            summary = card.poemTitle,
            updatedAt = card.createdAt,
            kind = "co-reading-card",
            sendState = "sent",
            timelineCard = ChatTimelineCard(
                type = ChatTimelineCardType.CO_READING,
                title = card.poemTitle,
                body = card.poemLines.joinToString("\n").takeIf { it.isNotBlank() },
                messageId = card.draftId,
                poemAuthor = card.poemAuthor,
                poemText = card.poemLines.joinToString("\n").takeIf { it.isNotBlank() },
                poemLines = card.poemLines,
                poemId = card.poemId,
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

    private fun buildTacitQuizMessage(
        threadId: String,
        clientMessageId: String,
        actorView: TacitQuizActorView,
    ): ChatMessageItem {
        val session = actorView.session
        // This fallback text is shown as both summary and subtitle when the session has no
        // question yet.
        val summary = session.question?.prompt ?: "默契问题已准备好，点开开始回答。"
        // The id is trimmed, and a blank one falls back to the "pending-" id.
        val messageId = session.messageId.trim().ifEmpty { "pending-$clientMessageId" }
        return ChatMessageItem(
            threadId = threadId,
            id = messageId,
            clientMessageId = clientMessageId,
            senderAccountId = "pelvania",
            senderKind = "ai_pet",
            summary = summary,
            updatedAt = session.createdAt,
            kind = "tacit-quiz-card",
            sendState = "sent",
            timelineCard = ChatTimelineCard(
                type = ChatTimelineCardType.TACIT_QUIZ,
                title = "默契问答",
                subtitle = summary,
                messageId = session.messageId,
                sessionId = session.id,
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

    private fun buildDecisionWheelMessage(
        threadId: String,
        clientMessageId: String,
        response: PairChatDecisionWheelMessage,
        participantIds: List<String>,
    ): ChatMessageItem {
        val selectedAccountId = response.result.selectedAccountId
        val expectedParticipantIds = participantIds.map(String::trim)
        // The pair must be exactly two distinct ids after trimming. Anything else throws
        // IllegalArgumentException before a message is built, so a bad response never becomes a
        // card.
        require(expectedParticipantIds.size == 2 && expectedParticipantIds.distinct().size == 2) {
            "Decision wheel participant pair is invalid."
        }
        // The selected id is trimmed only for this membership check. The card below stores it
        // exactly as received.
        require(selectedAccountId.trim() in expectedParticipantIds) {
            "Decision wheel result is outside the active pair."
        }
        // If the server returns a blank message id, the item falls back to the same "pending-" id
        // used for local placeholders.
        val messageId = response.messageId.trim().ifEmpty { "pending-$clientMessageId" }
        // The echoed client id is kept as an alias only when it is non-blank and differs from the
        // local one. That lets lookups that check aliases still find this message under the id the
        // server returned.
        val requestAlias = response.clientMessageId.trim().takeIf { it.isNotEmpty() && it != clientMessageId }
        return ChatMessageItem(
            threadId = threadId,
            id = messageId,
            clientMessageId = clientMessageId,
            senderAccountId = response.senderAccountId,
            senderKind = "user",
            summary = "轮盘选中了",
            updatedAt = response.createdAt,
            kind = "decision-wheel-card",
            sendState = "sent",
            clientMessageIdAliases = requestAlias?.let { setOf(it) } ?: emptySet(),
            timelineCard = ChatTimelineCard(
                type = ChatTimelineCardType.DECISION_WHEEL,
                title = "双人转盘",
                subtitle = "轮盘选中了",
                messageId = messageId,
                spaceId = response.spaceId,
                ownerAccountId = response.senderAccountId,
                participants = expectedParticipantIds.map { ChatDecisionWheelParticipant(it) },
                selectedAccountId = selectedAccountId,
                generatedAt = response.result.generatedAt,
                randomMethod = response.result.randomMethod,
                animationPlayback = response.animationPlayback,
                recallAllowed = response.recallAllowed,
                createdAt = response.createdAt,
            ),
        )
    }

    /**
     * The new item is merged into the latest items of its thread at commit time, not into a
     * snapshot taken earlier.
     */
    private fun commitLocalOutgoingMessage(item: ChatMessageItem): ChatThreadState {
        return commitActiveThreadMessages(
            threadId = item.threadId,
            commit = { latestState ->
                repository.applyRealtime(item.threadId, latestState.items, listOf(item))
            },
        )
    }

    private fun markLocalOutgoingMessageFailed(
        threadId: String,
        clientMessageId: String,
        errorMessage: String,
        status: String? = null,
    ) {
        // Besides marking the item, this clears loading and any status message and publishes the
        // error text.
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                repository.markFailedMessage(
                    threadId = threadId,
                    items = latestState.items,
                    clientMessageId = clientMessageId,
                    status = status,
                )
            },
            publish = { latestState, _ ->
                latestState.copy(
                    loading = false,
                    errorMessage = errorMessage,
                    statusMessage = null,
                )
            },
        )
    }

    private fun ensureLocalMediaMessageFailed(
        threadId: String,
        clientMessageId: String,
        draft: ChatOutgoingMediaDraft,
    ) {
        // For example, " Image " becomes "image". A blank kind is treated as "text".
        val normalizedMediaKind = draft.kind.trim().lowercase().ifEmpty { "text" }
        // The fallback is built before the commit runs, so its updatedAt is the time of the call.
        // A negative draft duration is stored as 0.
        val failedItem = ChatMessageItem(
            threadId = threadId,
            id = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = _state.value.currentAccountId ?: repository.currentAccountId(),
            summary = draft.fileName?.trim()?.takeIf { it.isNotEmpty() } ?: localMediaMessageLabel(normalizedMediaKind),
            updatedAt = Instant.now().toString(),
            kind = normalizedMediaKind,
            sendState = "failed",
            mediaMimeType = draft.mimeType.trim().takeIf { it.isNotEmpty() },
            mediaFileName = draft.fileName?.trim()?.takeIf { it.isNotEmpty() },
            mediaDurationMs = draft.durationMs?.coerceAtLeast(0),
            mediaSource = draft.source?.trim()?.takeIf { it.isNotEmpty() },
        )
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                val marked = repository.markFailedMessage(
                    threadId = threadId,
                    items = latestState.items,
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

    private fun ensureLocalTextMessageFailed(
        threadId: String,
        clientMessageId: String,
        text: String,
        quote: ChatMessageQuote?,
    ) {
        val failedItem = ChatMessageItem(
            threadId = threadId,
            id = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = _state.value.currentAccountId ?: repository.currentAccountId(),
            summary = text.trim(),
            updatedAt = Instant.now().toString(),
            kind = "text",
            sendState = "failed",
            quote = quote,
        )
        commitActiveThreadMessages(
            threadId = threadId,
            commit = { latestState ->
                val marked = repository.markFailedMessage(
                    threadId = threadId,
                    items = latestState.items,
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

    private fun updateDecisionWheelAnimationKey(
        threadId: String,
        messageId: String,
        selectedAccountId: String,
    ) {
        // Built from the server message identity.
        val key = listOf(threadId.trim(), messageId.trim(), selectedAccountId.trim())
            .joinToString(":")
        // Each part is trimmed before joining, so a blank id leaves an empty segment and no key is
        // stored. For example, threadId "t1", messageId " " and selectedAccountId "u2" give
        // "t1::u2", which is skipped. An id that itself contains "::" or starts or ends with ":"
        // is skipped the same way.
        if (key.split(":").any { it.isEmpty() }) return
        // The map holds one key per thread, so a newer spin replaces the previous key for that
        // thread.
        updateChatState { current ->
            current.copy(
                decisionWheelAnimationKeys = current.decisionWheelAnimationKeys + (threadId to key),
            )
        }
    }

    private fun buildPartnerInteractionMessage(
        threadId: String,
        messageId: String,
        clientMessageId: String,
        senderAccountId: String,
        createdAt: String,
        sendState: String,
        kind: PairChatInteractionType,
        source: PairChatInteractionSource,
    ): ChatMessageItem {
        return ChatMessageItem(
            threadId = threadId,
            id = messageId,
            clientMessageId = clientMessageId,
            senderAccountId = senderAccountId,
            summary = kind.outgoingSummary,
            updatedAt = createdAt,
            kind = "emotion-ping",
            sendState = sendState,
            interactionType = kind,
            interactionSource = source.wireValue,
        )
    }

    private fun reconcilePartnerInteractionReceiptMessage(
        item: ChatMessageItem?,
        expectedThreadId: String,
        fallbackSenderAccountId: String,
        fallbackType: PairChatInteractionType,
        fallbackSource: PairChatInteractionSource,
    ): ChatMessageItem? {
        val message = item ?: return null
        val messageKind = message.kind.trim().lowercase()
        // When the expected thread id is blank, the message is returned untouched, and none of the
        // fallbacks below are applied.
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
                    // The fallback source is used only for emotion-ping messages. Other kinds keep
                    // a null source when the message has none.
                    messageKind == "emotion-ping"
                }?.wireValue,
        )
    }

    private fun withoutPendingPartnerInteraction(
        items: List<ChatMessageItem>,
        clientMessageId: String,
    ): List<ChatMessageItem> {
        val normalizedClientMessageId = clientMessageId.trim()
        // A blank id would otherwise match nothing useful, so the list is returned unchanged.
        if (normalizedClientMessageId.isEmpty()) return items
        // Only pending emotion-ping items whose stored client id exactly equals the trimmed id are
        // removed. Sent or failed copies stay.
        return items.filterNot { item ->
            item.clientMessageId == normalizedClientMessageId
                && item.kind.trim().lowercase() == "emotion-ping"
                && item.sendState == "pending"
        }
    }

}
