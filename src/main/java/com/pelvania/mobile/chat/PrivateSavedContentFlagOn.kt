/*
 * Sets toolBusy and clears the choice and error messages only when the trimmed current threadId
 * equals the stored id. Otherwise the state is returned untouched.
 */
package com.pelvania.mobile.chat

internal class PrivateSavedContentFlagOn(
    private val currentThreadId: String,
) : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        if (current.threadId.trim() != currentThreadId) {
            current
        } else {
            current.copy(
                toolBusy = true,
                giveStepChoiceMessage = null,
                errorMessage = null,
            )
        }
}
