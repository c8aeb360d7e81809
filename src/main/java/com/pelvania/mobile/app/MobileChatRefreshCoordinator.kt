/*
 * Links callers that want a visible chat refreshed with the screen that shows it. The screen
 * publishes its visible chat state and consumes requests. Callers either wait until a message id
 * appears in that state or send a request and wait for its deferred. Each wait yields false on
 * blank input or timeout.
 */
package com.pelvania.mobile.app

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow

class MobileChatRefreshCoordinator {
    /**
     * With a buffered channel, trySend fails only on a full buffer or a closed channel;
     * receiveAsFlow hands each request to one collector.
     */
    private val refreshRequests =
        Channel<MobileVisibleChatRefreshRequest>(Channel.BUFFERED)
    private val _visibleChatState = MutableStateFlow(MobileVisibleChatState())

    val visibleChatState: StateFlow<MobileVisibleChatState> = _visibleChatState
    val requests: Flow<MobileVisibleChatRefreshRequest> = refreshRequests.receiveAsFlow()

    fun currentVisibleChat(): MobileVisibleChatState = _visibleChatState.value

    fun publishVisibleChat(state: MobileVisibleChatState) {
        _visibleChatState.value = state
    }

    fun clearVisibleChat() {
        _visibleChatState.value = MobileVisibleChatState()
    }

    suspend fun awaitRenderedMessage(threadId: String, messageId: String?): Boolean {
        val normalizedThreadId = threadId.trim()
        val normalizedMessageId = messageId?.trim().orEmpty()
        // Blank ids return false at once, without waiting.
        if (normalizedThreadId.isEmpty() || normalizedMessageId.isEmpty()) return false
        return withTimeoutOrNull(RENDER_CONFIRMATION_TIMEOUT_MS) {
            // first also checks the current value, so a message that is already rendered succeeds
            // immediately; otherwise the call waits up to 1 s.
            _visibleChatState.first { visibleState ->
                visibleState.visible &&
                    visibleState.threadId == normalizedThreadId &&
                    normalizedMessageId in visibleState.renderedMessageIds
            }
            true
        } ?: false
    }

    suspend fun requestRefresh(threadId: String, messageId: String?): Boolean {
        val normalizedThreadId = threadId.trim()
        if (normalizedThreadId.isEmpty()) return false
        // The result comes only from whoever completes this deferred; with no answer within 5 s,
        // the call returns false.
        val completion = CompletableDeferred<Boolean>()
        val request = MobileVisibleChatRefreshRequest(
            threadId = normalizedThreadId,
            messageId = messageId?.trim()?.takeIf { it.isNotEmpty() },
            completion = completion,
        )
        if (refreshRequests.trySend(request).isFailure) return false
        return withTimeoutOrNull(REQUEST_TIMEOUT_MS) {
            completion.await()
        } ?: false
    }

    companion object {
        private const val RENDER_CONFIRMATION_TIMEOUT_MS = 1_000L
        private const val REQUEST_TIMEOUT_MS = 5_000L
    }
}
