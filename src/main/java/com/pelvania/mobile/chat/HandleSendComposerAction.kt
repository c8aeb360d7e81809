/*
 * Sends the composer text only when a thread id exists. A blank id triggers thread recovery
 * instead of sending.
 */
package com.pelvania.mobile.chat

internal class HandleSendComposerAction(
    private val state: ChatUiState,
    private val requestThreadRecovery: () -> Unit,
    private val onSendText: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (state.threadId.isBlank()) requestThreadRecovery() else onSendText()
    }
}
