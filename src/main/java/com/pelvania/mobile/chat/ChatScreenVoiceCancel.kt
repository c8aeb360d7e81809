package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder

internal class ChatScreenVoiceCancel(
    private val voiceBusyDelegate: MutableState<Boolean>,
    private val recorder: AndroidLifeScreenVoiceRecorder,
    private val voiceRecordingDelegate: MutableState<Boolean>
) {
    suspend fun execute() {
        // Busy stays true for the whole suspending cancel. It is cleared only after recording has
        // been reset.
        voiceBusyDelegate.value = true
        // A failed cancel is ignored; the voice state is reset either way.
        runCatching { recorder.cancel() }
        voiceRecordingDelegate.value = false
        voiceBusyDelegate.value = false
    }
}
