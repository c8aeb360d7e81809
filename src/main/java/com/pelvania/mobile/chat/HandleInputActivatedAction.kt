/*
 * Handles activation of the text input. It pins the conversation to the bottom and requests thread
 * recovery. If the tool panel is open, it also queues a composer focus request, records a
 * keyboard-swap reserve and closes the panel.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class HandleInputActivatedAction(
    private val requestThreadRecovery: () -> Unit,
    private val state: ChatUiState,
    private val toolPanelDockHeight: Float,
    private val onClosePanel: () -> Unit,
    private val keepConversationBottomPinnedDelegate: MutableState<Boolean>,
    private val pendingComposerFocusRequestDelegate: MutableState<Boolean>,
    private val keyboardSwapReserveHeightDelegate: MutableState<Dp?>
) : () -> Unit {
    override fun invoke() {
        keepConversationBottomPinnedDelegate.value = true
        requestThreadRecovery()
        if (state.panelOpen) {
            pendingComposerFocusRequestDelegate.value = true
            // The raw dock height becomes a Dp value, so 280f is stored as 280.dp.
            keyboardSwapReserveHeightDelegate.value = toolPanelDockHeight.dp
            onClosePanel()
        } else {
            // With no panel open, any earlier pending focus request is cleared.
            pendingComposerFocusRequestDelegate.value = false
        }
    }
}
