/*
 * Starts a hold-to-talk voice recording only while the chat surface is active. On success it sets
 * the recording flag, and on failure it shows an error. It clears the busy flag in every case.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder

internal class StartVoiceNoteRecordingAction(
    private val latestChatSurfaceActive: State<Boolean>,
    private val voiceBusy: MutableState<Boolean>,
    private val recorder: AndroidLifeScreenVoiceRecorder,
    private val voiceRecording: MutableState<Boolean>,
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke() {
        // When the surface is gone, the recorder is never started, but busy is still cleared.
        if (!latestChatSurfaceActive.value) {
            voiceBusy.value = false
            return
        }
        logVoiceGesture("start_voice_recorder_start")
        val result = runCatching {
            // The session name is suffixed with the current epoch milliseconds.
            recorder.start("pair-chat-hold-${System.currentTimeMillis()}")
        }
        if (result.isSuccess) {
            voiceRecording.value = true
            logVoiceGesture("start_voice_recorder_success voiceRecording=${voiceRecording.value}")
        }
        result.exceptionOrNull()?.let { error ->
            logVoiceGesture("start_voice_recorder_failure message=${error.message}")
            // A blank error message falls back to a fixed text, the same way the send action
            // handles it.
            viewModel.showError(error.message?.trim()?.ifEmpty { null } ?: "暂时没能开始录音。")
        }
        voiceBusy.value = false
        logVoiceGesture("start_voice_recorder_complete voiceBusy=${voiceBusy.value} voiceRecording=${voiceRecording.value}")
    }
}
