/*
 * Toggles the tool panel. It logs the request, pins the conversation, clears any pending composer
 * focus request and keyboard-swap reserve, and requests thread recovery. It then closes an open
 * panel. If the panel is closed, it drops focus, hides the keyboard and opens the root panel.
 */
package com.pelvania.mobile.chat

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp

internal class HandleTogglePanelAction(
    private val state: ChatUiState,
    private val requestThreadRecovery: () -> Unit,
    private val onClosePanel: () -> Unit,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onShowRootPanel: () -> Unit,
    private val voiceModeDelegate: MutableState<Boolean>,
    private val keepConversationBottomPinnedDelegate: MutableState<Boolean>,
    private val pendingComposerFocusRequestDelegate: MutableState<Boolean>,
    private val keyboardSwapReserveHeightDelegate: MutableState<Dp?>
) : () -> Unit {
    override fun invoke() {
        Log.d("PelvaniaChatComposer", "toggle_panel_requested panelOpen=${state.panelOpen} voiceMode=${voiceModeDelegate.value} thread=${state.threadId} locked=${state.skillState.isChatLocked}")
        keepConversationBottomPinnedDelegate.value = true
        pendingComposerFocusRequestDelegate.value = false
        // Resetting both values discards anything left by input activation before the panel
        // changes state.
        keyboardSwapReserveHeightDelegate.value = null
        requestThreadRecovery()
        // The decision uses the panel state as read at call time, after recovery has been
        // requested.
        if (state.panelOpen) {
            Log.d("PelvaniaChatComposer", "toggle_panel_close")
            onClosePanel()
        } else {
            // Focus is force-cleared and the keyboard hidden before the root panel opens. When the
            // controller is null, only focus is cleared.
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
            Log.d("PelvaniaChatComposer", "toggle_panel_open_root")
            onShowRootPanel()
        }
    }
}
