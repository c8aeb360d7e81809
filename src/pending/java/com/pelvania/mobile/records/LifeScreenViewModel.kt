package com.pelvania.mobile.records

import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun LifeScreenViewModel.stopLifeScreenVoiceRecording(pendingStartJob: Job?) {
    try {
        // Waits for a pending start so stop never runs before the recorder has started. A null job
        // skips the wait.
        pendingStartJob?.join()
        val draft = voiceRecorder.stop()
        // A null draft leaves any earlier saved draft in place.
        if (draft == null) {
            _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreenUi = rebuildLifeScreenUi(
                isLoading = false,
                isSaving = false,
                error = "暂时没能保留这段录音，请重新录制。",
                isRecordingVoice = false,
            ))
            return
        }
        // At most 10 000 ms is kept, so 10 001 is rejected. The over-long recording is deleted,
        // and so is the earlier draft.
        if (draft.durationMs > 10_000) {
            deleteLocalVoiceDraft(draft)
            lifeScreenVoiceDraft = null
            _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreenUi = rebuildLifeScreenUi(
                isLoading = false,
                error = "声音明信片最多 10 秒，请重新录制。",
                isRecordingVoice = false,
            ))
            return
        }
        // Removes the previous draft's local file before replacing it, so only one draft file is
        // kept.
        deleteLocalVoiceDraft(lifeScreenVoiceDraft)
        lifeScreenVoiceDraft = draft
        _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreenUi = rebuildLifeScreenUi(isRecordingVoice = false))
    } catch (error: CancellationException) {
        // Cleanup must still run on IO although this coroutine is being cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            stopLifeScreenVoiceRecordingCleanup()
        }
        // Rethrown so cancellation still propagates. This catch must stay ahead of the Exception
        // catch, which would otherwise absorb it.
        throw error
    } catch (error: Exception) {
        _state.value = _state.value.copy(surface = LifeScreenRouteSurface.LIFE_SCREEN, lifeScreenUi = rebuildLifeScreenUi(
            isLoading = false,
            error = releaseUiFailureMessage(error, "暂时无法完成录音，请稍后再试。"),
            isRecordingVoice = false,
        ))
    }
}
