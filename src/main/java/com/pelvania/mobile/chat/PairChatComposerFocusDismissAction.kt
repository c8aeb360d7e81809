/*
 * Drops composer focus and hides the keyboard, then runs the sticker callback last. Before that it
 * pins the conversation to the bottom and cancels any pending focus request and keyboard swap
 * reserve.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp

private class PairChatComposerFocusDismissAction(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onOpenPelvaniaStickers: () -> Unit,
    private val keepConversationBottomPinned: MutableState<Boolean>,
    private val pendingComposerFocusRequest: MutableState<Boolean>,
    private val keyboardSwapReserveHeight: MutableState<Dp?>,
) : () -> Unit {
    override fun invoke() {
        keepConversationBottomPinned.value = true
        pendingComposerFocusRequest.value = false
        keyboardSwapReserveHeight.value = null
        // force = true clears focus even when a focused component has captured it.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        onOpenPelvaniaStickers()
    }
}
