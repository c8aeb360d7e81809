package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class LifeScreenViewModel(
    internal val voiceRecorder: LifeScreenVoiceRecorder,
    private val localUploadOutbox: LocalUploadOutbox?,
    private val scope: CoroutineScope,
) : ViewModel() {
    private var latestLifeScreenToday: LifeScreenToday? = null
    private lateinit var lifeScreenTodayDate: String
    internal var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
    private var lifeScreenVoiceStartJob: Job? = null
    private var lifeScreenVoiceUploadJob: Job? = null
    private var lifeScreenVoiceUploadTaskId: String? = null
    internal val _state = MutableStateFlow(LifeScreenRouteState())

    /** Raised when the voice draft cannot be staged locally for upload. */
    private class LifeScreenUploadStagingException(cause: Throwable) :
        IllegalStateException("Life Screen media staging failed.", cause)

    /** Starts a voice postcard recording and exposes a bounded microphone failure. */
    fun startLifeScreenVoiceRecording(): Job {
        // Editability is checked before scope, prior upload and pending work, so historic days
        // always get this message.
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(message = "历史瞬间不能修改。"),
            )
            return completedJob()
        }
        currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        if (hasOwnUploadedLifeScreenVoice()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(message = "今天的声音明信片已上传，不能重复录制。"),
            )
            return completedJob()
        }
        if (hasPendingLifeScreenVoiceWork()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(message = "请先确认或取消当前声音明信片。"),
            )
            return completedJob()
        }
        // Shows recording immediately, before the recorder has actually started.
        _state.value = _state.value.copy(
            lifeScreen = rebuildLifeScreenUi(loading = false, message = null, recording = true),
        )
        val startJob = trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            try {
                voiceRecorder.start("life-screen")
                _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi(recording = true))
            } catch (error: CancellationException) {
                // Releases the recorder even though the job is cancelled, then rethrows so
                // cancellation still propagates.
                withContext(NonCancellable + Dispatchers.IO) {
                    voiceRecorder.cancel()
                }
                throw error
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    lifeScreen = rebuildLifeScreenUi(
                        loading = false,
                        message = releaseUiFailureMessage(
                            error,
                            "暂时无法开始录音，请稍后再试。",
                        ),
                        recording = false,
                    ),
                )
            }
        })
        lifeScreenVoiceStartJob = startJob
        startJob.invokeOnCompletion {
            // Identity check so a finished older start job cannot clear the field after a newer
            // start has replaced it.
            if (lifeScreenVoiceStartJob === startJob) {
                lifeScreenVoiceStartJob = null
            }
        }
        return startJob
    }

    /** Stops recording. */
    fun stopLifeScreenVoiceRecording(): Job {
        // Captured before launching, because the field is cleared once the start job completes.
        val startJob = lifeScreenVoiceStartJob
        _state.value = _state.value.copy(
            lifeScreen = rebuildLifeScreenUi(busy = true, recording = false),
        )
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            stopLifeScreenVoice(startJob)
        })
    }

    /** Discards the local voice draft together with its pending upload task and media file. */
    fun discardLifeScreenVoiceDraft() {
        // Ignored while loading or busy, so a draft being staged, uploaded or stopped is not
        // deleted underneath it.
        if (_state.value.lifeScreen.loading || _state.value.lifeScreen.voice.busy) return
        val taskId = lifeScreenVoiceUploadTaskId
        // Read before the task is removed so its media file path is still known for deletion
        // below.
        val localUploadTask = taskId?.let { localUploadOutbox?.readByTaskId(it) }
        deleteLocalVoiceDraft(lifeScreenVoiceDraft)
        if (taskId != null) {
            localUploadOutbox?.remove(taskId)
        }
        localUploadOutbox?.deleteMediaFile(localUploadTask?.localFilePath)
        lifeScreenVoiceDraft = null
        lifeScreenVoiceUploadTaskId = null
        _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi())
    }

    /** Uploads the voice postcard draft with a stable idempotency key. */
    fun uploadLifeScreenVoicePostcard(): Job {
        // Returns the running upload instead of starting a second one for the same draft.
        lifeScreenVoiceUploadJob?.let { active ->
            if (!active.isCompleted && !active.isCancelled) return active
        }
        if (hasOwnUploadedLifeScreenVoice()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(message = "今天的声音明信片已上传，不能重复上传。"),
            )
            return completedJob()
        }
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(message = "历史瞬间不能修改。"),
            )
            return completedJob()
        }
        val draft = lifeScreenVoiceDraft ?: return completedJob()
        // Only drafts over 10000 ms are dropped; exactly 10000 ms is accepted.
        if (draft.durationMs > 10000) {
            deleteLocalVoiceDraft(draft)
            lifeScreenVoiceDraft = null
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(
                    loading = false,
                    message = "声音明信片最多 10 秒，请重新录制。",
                ),
            )
            return completedJob()
        }
        val expectedScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        // A blank capsule date becomes null rather than an empty source date.
        val sourceDate = latestLifeScreenToday?.capsuleDate?.trim()?.takeIf { it.isNotEmpty() }
        // A key already on the draft is reused so retries stay idempotent; otherwise one is built,
        // e.g. "life-screen-voice-<date>-<uuid>". If capsuleDate is null, lifeScreenTodayDate must
        // already be set or this throws.
        val stableIdempotencyKey = draft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: "life-screen-voice-${latestLifeScreenToday?.capsuleDate ?: lifeScreenTodayDate}-${UUID.randomUUID()}"
        val taskDraft = draft.copy(
            idempotencyKey = stableIdempotencyKey,
            sourceDate = sourceDate,
        )
        // Stored before staging, so a failed staging attempt keeps the same key for the next
        // retry.
        lifeScreenVoiceDraft = taskDraft
        val prepared = try {
            persistLifeScreenVoiceUploadTask(taskDraft, expectedScope)
        } catch (e: LifeScreenUploadStagingException) {
            _state.value = _state.value.copy(
                lifeScreen = rebuildLifeScreenUi(
                    loading = false,
                    busy = false,
                    message = "声音明信片本地暂存失败，请检查存储空间后重试。",
                ),
            )
            return completedJob()
        }
        // The key returned by the outbox wins, so the upload matches the staged task.
        val uploadDraft = taskDraft.copy(
            idempotencyKey = prepared?.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
                ?: stableIdempotencyKey,
        )
        lifeScreenVoiceUploadTaskId = prepared?.taskId
        _state.value = _state.value.copy(lifeScreen = rebuildLifeScreenUi(loading = true, message = null))
        return rememberLifeScreenVoiceUploadJob(
            launchLifeScreenVoiceUpload(uploadDraft, prepared, expectedScope),
        )
    }
}
