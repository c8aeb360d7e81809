/*
 * Defines the chat commands a route may issue, with ChatUiState exposed as a StateFlow and most
 * commands returning a coroutine Job.
 */
package com.pelvania.mobile.chat

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

interface PairChatRouteCommandPort {
    val state: StateFlow<ChatUiState>

    fun restoreLastThread(): Job
    fun refresh(threadId: String): Job
    fun refreshActiveThreadSilently(
        force: Boolean = false,
        onCompleted: (Boolean) -> Unit = {},
    ): Job

    fun sendTextWithClientMessageId(
        text: String,
        clientMessageId: String,
    ): Job
    fun requestJumpToMessage(messageId: String?)
    fun closeToolPanels()
    /**
     * Suspends and returns the list directly rather than launching a Job.
     */
    suspend fun loadRelationshipRingHistorySnapshot(): List<ChatMessageItem>
}
