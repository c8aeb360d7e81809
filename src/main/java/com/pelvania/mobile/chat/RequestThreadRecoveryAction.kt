/*
 * Calls the recovery callback only when the thread id is blank; otherwise it does nothing.
 */
package com.pelvania.mobile.chat

internal class RequestThreadRecoveryAction(
    private val state: ChatUiState,
    private val onRecoverThread: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (state.threadId.isBlank()) onRecoverThread()
    }
}
