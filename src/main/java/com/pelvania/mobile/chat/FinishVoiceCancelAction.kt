/*
 * Cancels an in-progress voice recording: holds the shared busy flag while the recorder is
 * cancelled, then clears both the recording and busy flags and logs their final values.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder

internal class FinishVoiceCancelAction(
    private val voiceBusy: MutableState<Boolean>,
    private val recorder: AndroidLifeScreenVoiceRecorder,
    private val voiceRecording: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Busy stays true for as long as the suspending cancel runs.
        voiceBusy.value = true
        logVoiceGesture("finish_voice_cancel_begin")
        // A failed cancel is ignored; the UI state is reset either way.
        runCatching { recorder.cancel() }
        voiceRecording.value = false
        voiceBusy.value = false
        logVoiceGesture(
            "finish_voice_cancel_done voiceBusy=${voiceBusy.value} voiceRecording=${voiceRecording.value}",
        )
    }
}
