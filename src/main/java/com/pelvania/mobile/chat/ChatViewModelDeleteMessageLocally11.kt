/*
 * Asks the model's repository to delete one message locally from a thread, using the latest items,
 * and returns the resulting thread state.
 */
package com.pelvania.mobile.chat


internal class ChatViewModelDeleteMessageLocally11(
    private val model: ChatViewModel,
    private val currentThreadId: String,
    private val message: ChatMessageItem
) : (ChatUiState) -> ChatThreadState {

    override fun invoke(
        latestState: ChatUiState
    ): ChatThreadState {
        return model.repository.deleteMessagesLocally(
            threadId = currentThreadId,
            currentItems = latestState.items,
            messageKeys = listOfNotNull(
                chatMessageStableKey(message)
            )
        )
    }
}
