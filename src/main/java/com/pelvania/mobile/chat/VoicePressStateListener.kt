/*
 * Tracks whether the voice button is pressed; a release also clears cancellation and drag offsets,
 * so the next press starts from zero.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class VoicePressStateListener(
  private val voicePressingState: MutableState<Boolean>,
  private val voiceCancellingState: MutableState<Boolean>,
  private val voiceDragOffsetXState: MutableState<Float>,
  private val voiceDragOffsetYState: MutableState<Float>,
) : (Boolean) -> Unit {
  override fun invoke(pressing: Boolean) {
    logVoiceGesture("voice_press_state_changed pressing=$pressing previous=${voicePressingState.value}")
    voicePressingState.value = pressing
    // A press only records the flag; the reset below runs on release alone.
    if (pressing) {
      return
    }
    voiceCancellingState.value = false
    voiceDragOffsetXState.value = 0f
    voiceDragOffsetYState.value = 0f
    logVoiceGesture("voice_press_state_reset_cancellation")
  }
}
