/*
 * Deletes a message locally from its menu, closing the menu before the callback runs.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class DeleteMessageLocallyAction(
    private val onDeleteMessageLocally: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem,
    private val expandedMessageMenuKey: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Clearing the key first means the open-menu key no longer names the message that the
        // callback removes.
        expandedMessageMenuKey.value = null
        onDeleteMessageLocally(item)
    }
}
