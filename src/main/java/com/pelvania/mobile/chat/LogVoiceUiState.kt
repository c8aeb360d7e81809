/*
 * Writes one voice gesture log line that snapshots the voice UI flags and overlay progress; the
 * state arguments are read once, at call time, so later changes are not reflected.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun logVoiceUiState(voiceBusy: Boolean, voiceRecording: Boolean, voiceOverlayVisible: Boolean, voiceMode: MutableState<Boolean>, voicePressing: MutableState<Boolean>, voiceCancelling: MutableState<Boolean>, voiceOverlayProgress: State<Float>) {
    logVoiceGesture(
        "voice_ui_state voiceMode=${voiceMode.value} voicePressing=${voicePressing.value} voiceCancelling=${voiceCancelling.value} voiceBusy=$voiceBusy voiceRecording=$voiceRecording overlayVisible=$voiceOverlayVisible overlayProgress=${voiceOverlayProgress.value}",
    )
}
