/*
 * Finishes a hold-to-record voice note. It stops the recorder, reports any failure as an error,
 * and clears the shared recording and busy flags. It then sends the recording as a media draft
 * only if the chat surface is still active. When the stop succeeds but yields no recording, a
 * too-short notice is shown unless the gesture was cancelled.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder

internal class FinishVoiceSendAction(
    private val latestChatSurfaceActive: State<Boolean>,
    private val viewModel: ChatViewModel,
    private val cancelled: Boolean,
    private val voiceBusy: MutableState<Boolean>,
    private val recorder: AndroidLifeScreenVoiceRecorder,
    private val voiceRecording: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        voiceBusy.value = true
        logVoiceGesture("finish_voice_send_begin")
        val result = runCatching { recorder.stop() }
        val error = result.exceptionOrNull()
        if (error != null) {
            logVoiceGesture("finish_voice_send_failure message=${error.message}")
            // A null, empty or whitespace-only error message falls back to a fixed text. For
            // example, a message of "  " trims to empty and becomes null.
            viewModel.showError(error.message?.trim()?.ifEmpty { null } ?: "暂时没能完成这段语音。")
        }
        val recording = result.getOrNull()
        voiceRecording.value = false
        voiceBusy.value = false
        logVoiceGesture(
            "finish_voice_send_done success=${result.isSuccess} draft=${recording != null} voiceBusy=${voiceBusy.value} voiceRecording=${voiceRecording.value}",
        )
        // The chat is no longer shown: drop the recorded file instead of sending it.
        if (!latestChatSurfaceActive.value) {
            recording?.let { deleteRecordedVoiceDraftFile(it.localFilePath) }
            return
        }
        if (recording != null) {
            val draft = recording.toChatVoiceNoteDraft()
            // The draft is built before the local file is deleted.
            deleteRecordedVoiceDraftFile(recording.localFilePath)
            viewModel.sendMediaDraft(draft)
            logVoiceGesture("finish_voice_send_media_dispatched")
        } else if (result.isSuccess) {
            voiceTooShortInfoMessage(cancelled, null)?.let(viewModel::showInfo)
            logVoiceGesture("finish_voice_send_too_short")
        }
    }
}

/** A release that yields no recording was too short, unless the user cancelled it on purpose. */
internal fun voiceTooShortInfoMessage(cancelled: Boolean, durationMs: Int?): String? =
    if (cancelled) null else "说话时间太短了"
