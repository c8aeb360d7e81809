/*
 * Records a confirmed busy prompt whose message was buffered: skillState takes the prompt's busy
 * status and the buffered message, and errorMessage is cleared.
 */
package com.pelvania.mobile.chat

internal class ConfirmBusyPromptQueueUpdate(
    private val confirmedPrompt: PendingBusyPrompt,
    private val bufferedMessage: BusyBufferedMessage
) : (ChatUiState) -> ChatUiState {
    override fun invoke(latestState: ChatUiState): ChatUiState {
        // The pending prompt is dropped only when it is == the confirmed one; any other prompt
        // stays pending.
        val nextPrompt = latestState.skillState.pendingBusyPrompt
            .takeUnless { it == confirmedPrompt }
        return latestState.copy(
            skillState = latestState.skillState.copy(
                partnerBusyStatus = confirmedPrompt.busyStatus,
                pendingBusyPrompt = nextPrompt,
                lastBufferedMessage = bufferedMessage
            ),
            errorMessage = null
        )
    }
}
