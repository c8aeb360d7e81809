/*
 * Runs a commit and publish step against the latest chat state, applying them only to the intended
 * thread and exposing the committed result through a shared reference.
 */
package com.pelvania.mobile.chat

import kotlin.jvm.internal.Ref

/** Commits and publishes only while the latest state is still on the normalized thread, and
 * verifies that both steps stayed on that thread. */
internal class ChatViewModelCommitMessagesVerify(
    private val normalizedThreadId: String,
    private val commit: (ChatUiState) -> ChatThreadState,
    private val viewModel: ChatViewModel,
    private val publish: (ChatUiState, ChatThreadState) -> ChatUiState,
    private val committedState: Ref.ObjectRef<ChatThreadState?>,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // A state that has since switched threads is returned unchanged, and committedState stays
        // untouched.
        if (latestState.threadId.trim() != normalizedThreadId) return latestState
        val state = commit(latestState)
        check(state.threadId.trim() == normalizedThreadId) {
            "chat_message_commit_thread_mismatch"
        }
        // The cursor is stored before publishing, so a failed check below still leaves it updated.
        viewModel.activeThreadNextCursor = viewModel.normalizedNextCursor(state.nextCursor)
        val published = publish(latestState, state)
        check(
            published.threadId.trim() == normalizedThreadId &&
                published.items == state.items,
        ) { "chat_message_commit_must_publish_committed_items" }
        committedState.element = state
        return published
    }
}
