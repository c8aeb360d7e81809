/*
 * Adapts ChatViewModel to PairChatRouteCommandPort by forwarding each call to the wrapped view
 * model. It adds no state or logic of its own beyond dropping null jump targets.
 */
package com.pelvania.mobile.chat

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

internal class ChatViewModelPairChatRouteCommandPort(
    private val viewModel: ChatViewModel,
) : PairChatRouteCommandPort {
    /**
     * Holds whatever flow viewModel.state returned when this adapter was built.
     */
    override val state: StateFlow<ChatUiState> = viewModel.state

    override fun restoreLastThread() =
        viewModel.restoreLastThread()

    override fun refresh(threadId: String) =
        viewModel.refresh(threadId)

    /**
     * The callback is passed through unchanged; when and how it is called is up to the view model.
     */
    override fun refreshActiveThreadSilently(
        force: Boolean,
        onCompleted: (Boolean) -> Unit,
    ) =
        viewModel.refreshActiveThreadSilently(force, onCompleted)

    override fun requestJumpToMessage(messageId: String?) {
        // A null id has nothing to jump to, like a blank one.
        messageId?.let(viewModel::requestJumpToMessage)
    }

    override fun sendTextWithClientMessageId(
        text: String,
        clientMessageId: String,
    ) =
        viewModel.sendTextWithClientMessageId(text, clientMessageId)

    override fun closeToolPanels() {
        viewModel.closeToolPanels()
    }

    /**
     * Runs in the caller's coroutine with no dispatcher switch here.
     */
    override suspend fun loadRelationshipRingHistorySnapshot(): List<ChatMessageItem> =
        viewModel.loadRelationshipRingHistorySnapshot()
}
