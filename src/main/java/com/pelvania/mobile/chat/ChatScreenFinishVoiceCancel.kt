/*
 * Cancels an active voice recording, holding the busy flag true while it runs and logging a begin
 * line and a done line with both resulting flags.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder

private class ChatScreenFinishVoiceCancel(
    private val voiceBusyDelegate: MutableState<Boolean>,
    private val recorder: AndroidLifeScreenVoiceRecorder,
    private val voiceRecordingDelegate: MutableState<Boolean>
) {
    suspend fun execute() {
        voiceBusyDelegate.value = true
        logVoiceGesture("finish_voice_cancel_active_begin")
        // A failed cancel is ignored; the voice state is reset either way.
        runCatching { recorder.cancel() }
        // Recording is cleared before busy, so busy stays true until the voice state is fully
        // reset; the done log then shows false for both.
        voiceRecordingDelegate.value = false
        voiceBusyDelegate.value = false
        logVoiceGesture(
            "finish_voice_cancel_active_done voiceBusy=" + voiceBusyDelegate.value +
                " voiceRecording=" + voiceRecordingDelegate.value
        )
    }
}
