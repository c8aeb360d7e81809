/*
 * Starts a reply that quotes a message. It sets the composer quote, leaves voice mode, pins the
 * conversation to the bottom, and then brings up the keyboard. If the tool panel is open, focus is
 * deferred through a pending flag and a reserved height instead of being requested now.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

internal class QuoteMessageAction(
    private val item: ChatMessageItem,
    private val onSetComposerQuote: (ChatMessageQuote) -> Unit,
    private val state: ChatUiState,
    private val toolPanelDockHeight: Float,
    private val onClosePanel: () -> Unit,
    private val composerFocusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val expandedMessageMenuKey: androidx.compose.runtime.MutableState<String?>,
    private val voiceMode: androidx.compose.runtime.MutableState<Boolean>,
    private val keepConversationBottomPinned: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingComposerFocusRequest: androidx.compose.runtime.MutableState<Boolean>,
    private val keyboardSwapReserveHeight: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>
) : () -> Unit {
    override fun invoke() {
        // If no quote can be built from the message, nothing happens, and the menu stays open.
        buildComposerQuote(item)?.let { quote ->
            expandedMessageMenuKey.value = null
            onSetComposerQuote(quote)
            voiceMode.value = false
            keepConversationBottomPinned.value = true
            if (state.panelOpen) {
                // Focus is requested once the tool panel has closed; reserve its height meanwhile.
                pendingComposerFocusRequest.value = true
                // The panel height is a Float read as dp, so for example 280f reserves 280.dp.
                keyboardSwapReserveHeight.value = toolPanelDockHeight.dp
                onClosePanel()
            } else {
                // With no panel open, focus and keyboard come right away. A null keyboard
                // controller only skips showing the keyboard.
                composerFocusRequester.requestFocus()
                keyboardController?.show()
            }
        }
    }
}
