/*
 * Stores the latest voice-gesture cancel flag and drag offsets from a single callback.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class VoiceCancellationListener(
  private val voiceCancellingState: MutableState<Boolean>,
  private val voiceDragOffsetXState: MutableState<Float>,
  private val voiceDragOffsetYState: MutableState<Float>,
) : (Boolean, Float, Float) -> Unit {
  override fun invoke(cancelling: Boolean, dx: Float, dy: Float) {
    // Logged before the assignment so that the previous value is still the old one.
    logVoiceGesture("voice_cancellation_changed cancelling=$cancelling previous=${voiceCancellingState.value} dx=$dx dy=$dy")
    voiceCancellingState.value = cancelling
    voiceDragOffsetXState.value = dx
    voiceDragOffsetYState.value = dy
  }
}
