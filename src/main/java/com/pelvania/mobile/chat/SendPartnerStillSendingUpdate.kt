/*
 * Updates only the sending flag and clears the error, leaving thread id and items as they are.
 */
package com.pelvania.mobile.chat

internal class SendPartnerStillSendingUpdate(
    private val stillSending: Boolean,
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState =
        latestState.copy(
            sending = stillSending,
            errorMessage = null,
        )
}
