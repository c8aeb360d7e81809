/*
 * Menu action that closes the open message menu by nulling its key, then hands the bound message
 * to the favorite callback.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

private class SaveMessageAsFavorite(
    private val onSaveMessageAsFavorite: (ChatMessageItem) -> Unit,
    private val item: ChatMessageItem,
    private val expandedMessageMenuKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedMessageMenuKey.value = null
        onSaveMessageAsFavorite(item)
    }
}
