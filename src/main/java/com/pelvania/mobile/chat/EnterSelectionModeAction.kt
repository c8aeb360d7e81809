/*
 * Starts selection mode with this message from its menu, closing the menu before passing the item
 * to the callback.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class EnterSelectionModeAction(
    private val onEnterSelectionMode: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem,
    private val expandedMessageMenuKey: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        expandedMessageMenuKey.value = null
        onEnterSelectionMode(item)
    }
}
