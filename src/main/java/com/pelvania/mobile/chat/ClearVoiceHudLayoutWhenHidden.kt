/*
 * Clears the stored voice HUD layout, logging the clear, whenever the voice overlay is hidden.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

fun clearVoiceHudLayoutWhenHidden(voiceOverlayVisible: Boolean, voiceHudLayoutInfo: MutableState<VoiceHudLayoutInfo?>) {
    if (!voiceOverlayVisible) {
        logVoiceGesture("voice_hud_layout_cleared")
        voiceHudLayoutInfo.value = null
    }
}
