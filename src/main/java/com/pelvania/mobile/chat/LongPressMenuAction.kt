/*
 * Opens one message's menu on long press, with a haptic tick, unless the chat is in selection
 * mode.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class LongPressMenuAction(
    private val state: ChatUiState,
    private val haptics: HapticFeedback,
    private val messageMenuKey: String,
    private val menuExpanded: MutableState<Boolean>,
    private val expandedMessageMenuKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // In selection mode a long press does nothing at all, with no haptics and no change to the
        // menu state.
        if (!state.selectionMode) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            // Resets menuExpanded, then stores this message's key. Only one key is held, so any
            // other message's menu closes.
            menuExpanded.value = false
            expandedMessageMenuKey.value = messageMenuKey
        }
    }
}
