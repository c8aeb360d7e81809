package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry

class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val activeSpaceIdReader: () -> String?,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
) {

    // Claims pending realtime events once, applies those for this thread to the local state,
    // authorizes decision wheel animations and acknowledges the handled events.
    suspend fun consumeRealtimeOnce(
        threadId: String,
        currentItems: List<ChatMessageItem>,
    ): ChatRealtimeConsumeResult {
        val normalizedThreadId = normalizeThreadId(threadId)
        var state = ChatThreadState(
            threadId = normalizedThreadId,
            items = currentItems.mapNotNull {
                // Items with a blank thread id are kept; items the normalizer rejects are dropped.
                normalizeMessageItem(
                    expectedThreadId = normalizedThreadId,
                    item = it,
                    allowBlankThreadId = true,
                )
            },
            nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor,
        )
        // Captured inside the retry block so that animation authorization uses the session that
        // actually claimed the events, including one refreshed during a retry.
        var authorizedBackendBaseUrl: String? = null
        var authorizedAccessToken = ""
        val claim = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            authRequiredMessage = "请先登录后再查看聊天记录。",
        ) { snapshot ->
            val normalizedSnapshot = snapshot.normalized()
            authorizedBackendBaseUrl = normalizedSnapshot.session.backendBaseUrl
            authorizedAccessToken = normalizedSnapshot.session.accessToken
            claimRealtimeEvents(
                snapshot = normalizedSnapshot,
                busyMessage = "真实超时，稍后重试一次同步。",
            )
        }
        // Nothing was claimed, so the result carries the normalized local items unchanged.
        if (claim.events.isEmpty()) {
            return ChatRealtimeConsumeResult(
                snapshot = state,
                claimedCount = 0,
                handledCount = 0,
                ackedCount = 0,
                decoyFiredCount = 0,
                decisionWheelAnimationPointers = emptyList(),
            )
        }

        val handledEventIds = mutableListOf<String>()
        val decisionWheelAnimationPointers = mutableListOf<DecisionWheelAnimationPointer>()
        val decisionWheelAnimationEvents = mutableListOf<ChatRealtimeEvent>()
        var shouldSyncMirror = false
        claim.events.forEach { event ->
            when (event.topic) {
                "message.recalled" -> {
                    // Events for other threads are not added to the handled list, so they stay
                    // unacknowledged.
                    if (event.threadId != normalizedThreadId) return@forEach
                    state = applyRealtimeRecallState(state, event)
                    handledEventIds += event.eventId
                }

                "message.read" -> {
                    if (event.threadId != normalizedThreadId) return@forEach
                    state = applyRealtimeReadState(state, event)
                    handledEventIds += event.eventId
                }

                "message.created" -> {
                    if (event.threadId != normalizedThreadId) return@forEach
                    if (shouldHydrateThreadFromRealtime(event)) {
                        shouldSyncMirror = true
                    }
                    // A created event that cannot be turned into a message item is left
                    // unacknowledged.
                    val item = realtimeEventToMessageItem(event) ?: return@forEach
                    state = applyRealtime(
                        threadId = normalizedThreadId,
                        currentItems = state.items,
                        incoming = listOf(item),
                    )
                    handledEventIds += event.eventId
                }

                "decision_wheel.animation_ready" -> {
                    // Animation events are deferred until every message event is applied, so a
                    // pointer can target a message created in this same batch.
                    decisionWheelAnimationEvents += event
                }
            }
        }
        // Becomes an empty string when no space is active.
        val activeSpaceId = activeSpaceIdReader()?.trim().orEmpty()
        decisionWheelAnimationEvents.forEach { event ->
            val pointer = event.decisionWheelAnimationPointer
            if (pointer == null || pointer.threadId.trim() != normalizedThreadId) {
                // A missing pointer or one for another thread is still acknowledged, so it is
                // dropped rather than claimed again.
                handledEventIds += event.eventId
                return@forEach
            }
            // The target message is not loaded yet; an event whose thread cannot be loaded stays unacknowledged.
            if (state.items.none { it.messageId.trim() == pointer.messageId.trim() }) {
                state = runCatching { loadThread(normalizedThreadId) }.getOrNull() ?: return@forEach
            }
            authorizeDecisionWheelAnimation(
                pointer = pointer,
                visibleMessages = state.items,
                activeSpaceId = activeSpaceId,
                activeThreadId = normalizedThreadId,
                backendBaseUrl = authorizedBackendBaseUrl,
                accessToken = authorizedAccessToken,
            )?.let { decisionWheelAnimationPointers += it.pointer }
            // Acknowledged even when authorization returns null, so a refused animation is not
            // retried.
            handledEventIds += event.eventId
        }
        // With nothing handled, no acknowledgement request is sent.
        if (handledEventIds.isEmpty()) {
            return ChatRealtimeConsumeResult(
                snapshot = state,
                claimedCount = claim.events.size,
                handledCount = 0,
                ackedCount = 0,
                decoyFiredCount = 0,
                decisionWheelAnimationPointers = decisionWheelAnimationPointers,
            )
        }

        val ack = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            authRequiredMessage = "请先登录后再查看聊天记录。",
        ) { snapshot ->
            ackRealtimeEvents(
                snapshot = snapshot.normalized(),
                claimed = claim,
                handledEventIds = handledEventIds,
            )
        }
        if (!shouldSyncMirror) {
            return ChatRealtimeConsumeResult(
                snapshot = state,
                claimedCount = claim.events.size,
                handledCount = handledEventIds.size,
                ackedCount = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size,
                decoyFiredCount = 0,
                decisionWheelAnimationPointers = decisionWheelAnimationPointers,
            )
        }
        // Reloading happens only after the acknowledgement; if it fails, the locally applied state
        // is returned instead.
        val refreshedState = runCatching { loadThread(normalizedThreadId) }.getOrDefault(state)
        return ChatRealtimeConsumeResult(
            snapshot = refreshedState,
            claimedCount = claim.events.size,
            handledCount = handledEventIds.size,
            ackedCount = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size,
            decoyFiredCount = 0,
            decisionWheelAnimationPointers = decisionWheelAnimationPointers,
        )
    }

}
