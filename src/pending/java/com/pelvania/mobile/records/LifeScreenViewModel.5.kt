package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    private val localUploadOutbox: LocalUploadOutbox? = null,
) : ViewModel() {
    private val scope: CoroutineScope = viewModelScope
    private val _state = MutableStateFlow(LifeScreenRouteState())
    private var latestLifeScreenToday: LifeScreenToday? = null
    private val lifeScreenLocalPhotoPreviews = mutableMapOf<String, ByteArray>()

    private val retryingLifeScreenPhotoTaskIds = mutableSetOf<String>()

    fun retryLifeScreenPhotoUpload(taskId: String): Job {
        // Every early exit returns a finished job, so callers always get a Job.
        val outbox = localUploadOutbox ?: return completedJob()
        val task = outbox.readByTaskId(taskId) ?: return completedJob()
        if (task.surface != LocalUploadSurface.LIFE_SCREEN_PHOTO || !task.isRetryable) {
            return completedJob()
        }
        if (rejectLifeScreenPhotoMutationIfBlocked()) {
            return completedJob()
        }
        val retryScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        if (!isLifeScreenUploadTaskInCurrentScope(task)) {
            return completedJob()
        }
        // Only the currently open, editable capsule date accepts retried photos.
        if (!isCurrentLifeScreenEditable() || task.targetDate != latestLifeScreenToday?.capsuleDate) {
            _state.value = _state.value.copy(
                routeSurface = LifeScreenRouteSurface.LIFE_SCREEN,
                presentation = rebuildLifeScreenUi(
                    errorMessage = "历史瞬间不能修改。",
                ),
            )
            return completedJob()
        }
        val promptType = promptTypeFromPayloadOrSlot(task) ?: return completedJob()
        // Without a prompt snapshot id, the canonical transport marks the task terminal instead of
        // leaving it retryable.
        if (repository.canonicalProductionTransport) {
            val promptSnapshotId = promptSnapshotIdFromPayload(task)
            if (promptSnapshotId.isNullOrBlank()) {
                outbox.updateState(
                    taskId = task.taskId,
                    state = LocalUploadTaskState.FAILED_TERMINAL,
                    atMillis = System.currentTimeMillis(),
                    failureKind = LocalUploadFailureKind.SERVER_VALIDATION_FAILED,
                    safeMessage = "照片缺少提示快照绑定，请重新拍摄。",
                )
                _state.value = _state.value.copy(
                    routeSurface = LifeScreenRouteSurface.LIFE_SCREEN,
                    presentation = rebuildLifeScreenUi(
                        errorMessage = "照片缺少今日提示绑定，请重新拍摄。",
                    ),
                )
                return completedJob()
            }
        }
        // Missing local bytes also end the task as FAILED_TERMINAL, because there is nothing left
        // to resend.
        val bytes = readLocalUploadBytes(task) ?: run {
            outbox.updateState(
                taskId = task.taskId,
                state = LocalUploadTaskState.FAILED_TERMINAL,
                atMillis = System.currentTimeMillis(),
                failureKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
                safeMessage = "本地缓存文件不存在。",
            )
            _state.value = _state.value.copy(
                routeSurface = LifeScreenRouteSurface.LIFE_SCREEN,
                presentation = rebuildLifeScreenUi(
                    errorMessage = "这张照片的本地缓存已经不存在。",
                ),
            )
            return completedJob()
        }
        // Later state changes use this uploading copy rather than the task that was read.
        val retryTask = markLocalUploadTaskUploading(task)
        // A null or blank mime type falls back to image/jpeg, and a missing upload source falls
        // back to camera.
        val draft = LifeScreenPhotoDraft(
            promptType = promptType,
            uploadSource = uploadSourceFromPayload(task) ?: "camera",
            mimeType = task.mimeType?.trim().orEmpty().ifEmpty { "image/jpeg" },
            bytes = bytes,
            fileName = task.fileName,
            idempotencyKey = task.idempotencyKey,
            targetCapsuleDate = task.targetDate,
            promptSnapshotId = promptSnapshotIdFromPayload(task),
        )
        // Keyed by prompt type, so this replaces any earlier preview for the same prompt.
        lifeScreenLocalPhotoPreviews[draft.promptType] = bytes
        retryingLifeScreenPhotoTaskIds += retryTask.taskId
        hydrateLifeScreenPhotoTasksFromOutbox()
        _state.value = _state.value.copy(
            routeSurface = LifeScreenRouteSurface.LIFE_SCREEN,
            presentation = rebuildLifeScreenUi(
                isRefreshing = true,
                errorMessage = null,
            ),
        )
        // The coroutine is created with LAZY start, so its body runs only once the job is started;
        // it reaches the caller through trackLifeScreenOperation.
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            // Set once the server accepted the photo; later failures only concern the refresh.
            var savedPhoto: LifeScreenPhoto? = null
            try {
                val photo = repository.createLifeScreenPhoto(draft, scope = retryScope)
                savedPhoto = photo
                markLocalUploadTaskSynced(retryTask)
                // The task id leaves the retrying set on success, cancellation and error alike.
                retryingLifeScreenPhotoTaskIds -= retryTask.taskId
                // The photo is merged only when a today snapshot is loaded; a null snapshot stays
                // null.
                latestLifeScreenToday = latestLifeScreenToday?.let { mergePhotoIntoToday(it, photo) }
                refreshCurrentLifeScreenSnapshotFromServer(
                    showLoading = true,
                    scope = retryScope,
                )
                _state.value = _state.value.copy(
                    routeSurface = LifeScreenRouteSurface.LIFE_SCREEN,
                    presentation = rebuildLifeScreenUi(),
                )
            } catch (cancellation: CancellationException) {
                // CancellationException extends Exception, so this branch must stay before the
                // generic one, and rethrowing keeps coroutine cancellation working.
                retryingLifeScreenPhotoTaskIds -= retryTask.taskId
                // Once the server has accepted the photo, the task is already marked synced, so a
                // cancelled refresh must not mark it failed again.
                if (savedPhoto == null) {
                    markLocalUploadTaskFailed(retryTask, cancellation, "上传已暂停，稍后可继续。")
                }
                throw cancellation
            } catch (error: Exception) {
                retryingLifeScreenPhotoTaskIds -= retryTask.taskId
                // After a successful save, only the refresh failed, so the task stays synced and
                // the message below says the photo was uploaded.
                if (savedPhoto == null) {
                    markLocalUploadTaskFailed(retryTask, error)
                }
                hydrateLifeScreenPhotoTasksFromOutbox()
                _state.value = _state.value.copy(
                    routeSurface = LifeScreenRouteSurface.LIFE_SCREEN,
                    presentation = rebuildLifeScreenUi(
                        isRefreshing = false,
                        errorMessage = if (savedPhoto != null) {
                            "这张照片已经上传，最新瞬间刷新暂时失败。"
                        } else {
                            releaseUiFailureMessage(error, "暂时无法重新上传这张照片，请稍后再试。")
                        },
                    ),
                )
            }
        })
    }

    fun openPreviousLifeScreenDate(): Job = openAdjacentLifeScreenDate(-1)

    fun openNextLifeScreenDate(): Job = openAdjacentLifeScreenDate(1)

    fun selectLifeScreenDate(capsuleDate: String): Job = openLifeScreenDate(capsuleDate)


}
