/*
 * Handles the microphone permission result for starting a voice note and decides whether recording
 * starts now or the attempt ends. It reads and resets shared Compose state: each early exit clears
 * the busy flag, and the pending finish-cancelled value is cleared when the surface is inactive or
 * the gesture is given up. Recording runs in a coroutine built by startVoiceNoteRecordingJob,
 * which hands the same states, recorder and view model to StartVoiceNoteRecordingAction.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvania.mobile.records.AndroidLifeScreenVoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartVoiceNotePermissionResult(
    private val latestChatSurfaceActive: State<Boolean>,
    private val viewModel: ChatViewModel,
    private val hadMicrophonePermission: Boolean,
    private val coroutineScope: CoroutineScope,
    private val voiceBusyState: MutableState<Boolean>,
    private val voiceRecordingState: MutableState<Boolean>,
    private val pendingVoiceFinishCancelledState: MutableState<Boolean?>,
    private val recorder: AndroidLifeScreenVoiceRecorder
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        logVoiceGesture(
            message = "start_voice_permission_result granted=$granted voiceBusy=${voiceBusyState.value} voiceRecording=${voiceRecordingState.value}"
        )
        // The chat surface is no longer active, so the attempt is dropped silently without any
        // message.
        if (!latestChatSurfaceActive.value) {
            voiceBusyState.value = false
            pendingVoiceFinishCancelledState.value = null
            return
        }
        // On denial an error is shown, and the pending finish value is left as it is.
        if (!granted) {
            voiceBusyState.value = false
            viewModel.showError(message = "请先允许麦克风权限。")
            logVoiceGesture(message = "start_voice_permission_denied")
            return
        }
        // It waits only when this prompt newly granted the permission and a finish value is
        // already pending. If permission was held beforehand, recording starts directly.
        if (
            shouldWaitForNextVoiceGestureAfterPermissionPrompt(
                hadMicrophonePermission = hadMicrophonePermission,
                pendingFinishCancelled = pendingVoiceFinishCancelledState.value != null
            )
        ) {
            voiceBusyState.value = false
            pendingVoiceFinishCancelledState.value = null
            viewModel.showInfo(message = "麦克风权限已开启，再长按一次就可以录制语音了。")
            logVoiceGesture(message = "start_voice_wait_next_gesture")
            return
        }
        // voiceBusyState stays true on this path and is handed to the recording job.
        coroutineScope.launch(
            block = startVoiceNoteRecordingJob(
                latestChatSurfaceActive = latestChatSurfaceActive,
                voiceBusyState = voiceBusyState,
                recorder = recorder,
                voiceRecordingState = voiceRecordingState,
                viewModel = viewModel
            )
        )
    }
}

/**
 * A permission prompt shown during the press takes the gesture away: when the finger was already
 * lifted by the time it was granted, recording waits for the next long press.
 */
internal fun shouldWaitForNextVoiceGestureAfterPermissionPrompt(
    hadMicrophonePermission: Boolean,
    pendingFinishCancelled: Boolean,
): Boolean = !hadMicrophonePermission && pendingFinishCancelled

/**
 * Returns a lambda rather than running anything, so the action is only built and invoked once the
 * coroutine starts.
 */
internal fun startVoiceNoteRecordingJob(
    latestChatSurfaceActive: State<Boolean>,
    voiceBusyState: MutableState<Boolean>,
    recorder: AndroidLifeScreenVoiceRecorder,
    voiceRecordingState: MutableState<Boolean>,
    viewModel: ChatViewModel,
): suspend CoroutineScope.() -> Unit = {
    StartVoiceNoteRecordingAction(latestChatSurfaceActive, voiceBusyState, recorder, voiceRecordingState, viewModel)()
}
