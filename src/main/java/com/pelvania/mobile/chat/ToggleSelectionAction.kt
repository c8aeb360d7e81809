/*
 * Toggles a message's selection when invoked, but only while the chat is in selection mode.
 * Otherwise it does nothing.
 */
package com.pelvania.mobile.chat

internal class ToggleSelectionAction(
    private val state: ChatUiState,
    private val onToggleMessageSelection: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem
) : () -> Unit {
    override fun invoke() {
        if (state.selectionMode) onToggleMessageSelection(item)
    }
}
