/*
 * Binds a message to the retry callback, so invoking it retries that message.
 */
package com.pelvania.mobile.chat

internal class RetryMessageAction(
    private val onRetryMessage: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem
) : () -> Unit {
    override fun invoke() {
        onRetryMessage(item)
    }
}
