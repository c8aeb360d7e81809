/*
 * Recalls a message from its menu, closing the menu before the callback runs.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class RecallMessageAction(
    private val onRecallMessage: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem,
    private val expandedMessageMenuKey: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedMessageMenuKey.value = null
        onRecallMessage(item)
    }
}
