/*
 * Binds one message to the cancel-pending-media callback, so invoking it cancels that message's
 * media.
 */
package com.pelvania.mobile.chat

internal class CancelPendingMediaAction(
    private val onCancelPendingMedia: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem
) : () -> Unit {
    override fun invoke() {
        onCancelPendingMedia(item)
    }
}
