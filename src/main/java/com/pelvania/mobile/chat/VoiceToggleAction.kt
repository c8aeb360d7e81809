/*
 * Switches the composer between voice and text mode. After the guards, it resets layout and focus
 * state, closes any open panel and hides the keyboard, and only then flips the mode and clears the
 * gesture state.
 */
package com.pelvania.mobile.chat

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp

internal class VoiceToggleAction(
  private val voiceBusy: Boolean,
  private val voiceRecording: Boolean,
  private val state: ChatUiState,
  private val requestThreadRecovery: () -> Unit,
  private val onClosePanel: () -> Unit,
  private val focusManager: FocusManager,
  private val keyboardController: SoftwareKeyboardController?,
  private val voiceModeState: MutableState<Boolean>,
  private val voicePressingState: MutableState<Boolean>,
  private val keepConversationBottomPinnedState: MutableState<Boolean>,
  private val pendingComposerFocusRequestState: MutableState<Boolean>,
  private val keyboardSwapReserveHeightState: MutableState<Dp?>,
  private val voiceCancellingState: MutableState<Boolean>,
  private val voiceDragOffsetXState: MutableState<Float>,
  private val voiceDragOffsetYState: MutableState<Float>,
) : () -> Unit {
  override fun invoke() {
    Log.d("PelvaniaChatComposer", "toggle_voice_requested voiceMode=${voiceModeState.value} busy=$voiceBusy recording=$voiceRecording pressing=${voicePressingState.value}")
    if (state.threadId.isBlank()) {
      requestThreadRecovery()
      return
    }
    // Ignoring the tap here keeps the mode from flipping while recording or mid-press.
    if (voiceBusy || voiceRecording || voicePressingState.value) {
      return
    }
    keepConversationBottomPinnedState.value = true
    pendingComposerFocusRequestState.value = false
    keyboardSwapReserveHeightState.value = null
    if (state.panelOpen) {
      onClosePanel()
    }
    focusManager.clearFocus(force = true)
    // A null controller skips the hide, leaving only the focus clear.
    keyboardController?.hide()
    // Resets cancellation and offsets the same way a released press does.
    voiceModeState.value = !voiceModeState.value
    voiceCancellingState.value = false
    voiceDragOffsetXState.value = 0f
    voiceDragOffsetYState.value = 0f
  }
}
