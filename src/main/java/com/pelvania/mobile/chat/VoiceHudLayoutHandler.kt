/*
 * Stores each voice HUD layout, logging only when it differs from the stored value.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class VoiceHudLayoutHandler(
  private val voiceHudLayoutInfoState: MutableState<VoiceHudLayoutInfo?>,
) : (VoiceHudLayoutInfo) -> Unit {
  override fun invoke(newLayout: VoiceHudLayoutInfo) {
    // The check must run before the write below, or it would always see the new layout.
    if (voiceHudLayoutInfoState.value != newLayout) {
      logVoiceGesture("voice_hud_canvas_layout left=${newLayout.leftPx} top=${newLayout.topPx} width=${newLayout.widthPx} height=${newLayout.heightPx}")
    }
    voiceHudLayoutInfoState.value = newLayout
  }
}
