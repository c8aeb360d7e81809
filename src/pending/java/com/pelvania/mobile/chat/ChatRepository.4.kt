package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry

/**
 * All storage, session and network access comes through the injected functions.
 */
class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val mirrorReader: () -> ChatMirrorSnapshot,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val sendTextCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String?
    ) -> ChatMessageItem,
    private val recallMessageCall: suspend (
        NativeAuthSessionSnapshot,
        String
    ) -> ChatMessageItem,
    private val messageTimestampFactory: () -> String,
    private val clientMessageIdFactory: () -> String,
    private val realtimeMerger: ChatRealtimeMerger
) {
    suspend fun sendText(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        body: String,
        clientMessageId: String?,
        quote: ChatMessageQuote?,
        onPendingPersisted: (ChatThreadState) -> Unit
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedBody = body.trim()
        require(normalizedBody.isNotEmpty()) { "Message body is required." }
        // The caller's id wins, then the factory's. Both are trimmed and a blank one is skipped.
        // The same id names the placeholder ("pending-<id>") and is sent to the server.
        val normalizedClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Client message id is required.")
        val normalizedItems = currentItems.mapNotNull { normalizeMessageItem(normalizedThreadId, it, true) }
        // The cursor comes from the mirror and is passed through unchanged. Sending or recalling
        // never advances it.
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // Local placeholder shown until the server confirms the message.
        val pendingItem = ChatMessageItem(
            threadId = normalizedThreadId,
            messageId = "pending-$normalizedClientMessageId",
            clientMessageId = normalizedClientMessageId,
            senderAccountId = currentAccountId(),
            body = normalizedBody,
            createdAtIso = messageTimestampFactory(),
            messageKind = "text",
            status = "pending",
            quote = quote?.let { normalizeMessageQuote(it) }
        )
        val pendingItems = realtimeMerger.merge(normalizedItems, listOf(pendingItem))
        val pendingState = ChatThreadState(normalizedThreadId, pendingItems, nextCursor)
        // Checked after the pending state is built but before it is stored or reported, so a
        // missing session leaves the mirror and the caller's callback untouched.
        requireSession()
        rememberThread(normalizedThreadId, pendingItems, nextCursor)
        onPendingPersisted(pendingState)
        try {
            val serverItem = withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。"
            ) { session ->
                sendTextCall(
                    session,
                    normalizedThreadId,
                    normalizedBody,
                    normalizedClientMessageId,
                    quote?.messageId?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
            val normalizedServerItem = normalizeMessageItem(normalizedThreadId, serverItem, true)
                ?: throw IllegalStateException("Core API returned an invalid thread message.")
            // The server item is merged into the list that still holds the placeholder, not into
            // the original items.
            val mergedItems = realtimeMerger.merge(pendingItems, listOf(normalizedServerItem))
            rememberThread(normalizedThreadId, mergedItems, nextCursor)
            return ChatThreadState(normalizedThreadId, mergedItems, nextCursor)
        } catch (error: NativeAuthApiException) {
            if (error.statusCode == 202) {
                // A 202 that carries a busy decision rolls back to the items without the pending
                // placeholder. The body and client id travel with the exception so the same
                // message can be sent again.
                val decision = parseBusySendDecision(error.rawJson)
                if (decision != null) {
                    val state = ChatThreadState(normalizedThreadId, normalizedItems, nextCursor)
                    rememberThread(normalizedThreadId, normalizedItems, nextCursor)
                    throw ChatBusyDecisionRequiredException(
                        state,
                        decision,
                        normalizedClientMessageId,
                        normalizedBody,
                        error
                    )
                }
            }
            // Only a 409 with this exact code is treated as a cooldown. Any other 409 falls
            // through to the generic send failure.
            val cooldownDetails = if (error.statusCode == 409 && error.code == "pair_chat_cooldown_active") {
                parseCooldownActiveDetails(error.rawJson)
            } else {
                null
            }
            if (cooldownDetails != null) {
                // Like the busy case, the pending placeholder is dropped from both the stored and
                // the returned state.
                val state = ChatThreadState(normalizedThreadId, normalizedItems, nextCursor)
                rememberThread(normalizedThreadId, normalizedItems, nextCursor)
                throw ChatCooldownActiveException(
                    state,
                    cooldownDetails.promptText,
                    cooldownDetails.mediationSession,
                    cooldownDetails.cooldownSession,
                    error
                )
            }
            // Every other API failure keeps pendingState, so the placeholder stays visible for the
            // caller to handle.
            throw ChatSendTextException(pendingState, normalizedClientMessageId, error)
        } catch (error: Exception) {
            throw ChatSendTextException(pendingState, normalizedClientMessageId, error)
        }
    }

    suspend fun recallMessage(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        messageId: String
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedMessageId = messageId.trim()
        require(normalizedMessageId.isNotEmpty()) { "Message id is required." }
        val normalizedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        requireSession()
        val recalledItem = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。"
        ) { session ->
            recallMessageCall(session, normalizedMessageId)
        }
        val normalizedRecalledItem = normalizeMessageItem(normalizedThreadId, recalledItem, false)
            ?: throw IllegalStateException("Core API returned an invalid recalled message.")
        val mergedItems = realtimeMerger.merge(normalizedItems, listOf(normalizedRecalledItem))
        rememberThread(normalizedThreadId, mergedItems, nextCursor)
        return ChatThreadState(normalizedThreadId, mergedItems, nextCursor)
    }

    fun deleteMessagesLocally(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        messageKeys: Collection<String>
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Keys are trimmed, and blanks and duplicates are dropped. If none remain, nothing is
        // written and the current items come back unfiltered.
        val normalizedKeys = messageKeys.mapNotNull { key -> key.trim().takeIf { it.isNotEmpty() } }.distinct()
        if (normalizedKeys.isEmpty()) {
            return ChatThreadState(
                normalizedThreadId,
                normalizeCurrentItems(normalizedThreadId, currentItems),
                restoreMirroredThread(normalizedThreadId)?.nextCursor
            )
        }
        val normalizedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val snapshot = mirrorReader()
        // The live snapshot's cursor is used when it belongs to this thread, and a blank one
        // becomes null.
        val nextCursor = if (snapshot.threadId == normalizedThreadId) {
            snapshot.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
        } else {
            restoreMirroredThread(normalizedThreadId)?.nextCursor
        }
        // Hidden keys already stored for this thread are kept alongside the new ones.
        val hiddenMessageKeys = (
            (if (snapshot.threadId == normalizedThreadId) snapshot.hiddenMessageKeys else emptyList()) +
                normalizedKeys
            ).distinct()
        val visibleItems = applyHiddenMessageFilter(normalizedItems, hiddenMessageKeys.toSet())
        // Deletion is local only. The hidden keys are saved so later loads of this thread keep
        // filtering the same messages.
        saveMirrorSnapshot(normalizedThreadId, visibleItems, nextCursor, hiddenMessageKeys)
        return ChatThreadState(normalizedThreadId, visibleItems, nextCursor)
    }
}
