package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LifeScreenViewModel : ViewModel() {
    private val repository = LifeFeaturesTransportRepository()
    /**
     * SupervisorJob keeps one failed upload from cancelling the other work in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var latestLifeScreenToday: LifeScreenToday? = null

    private val lifeScreenLocalPhotoPreviews = mutableMapOf<String, ByteArray>()
    private val _state = MutableStateFlow(LifeScreenRouteState())

    fun uploadLifeScreenPhoto(draft: LifeScreenPhotoDraft): Job {
        if (rejectLifeScreenPhotoMutationIfBlocked()) return completedJob()
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreenUi = rebuildLifeScreenUi(permanentError = "历史瞬间不能修改。")
            )
            return completedJob()
        }
        // A blank prompt type is dropped without showing an error.
        if (draft.promptType.trim().isEmpty()) return completedJob()
        val expectedScope = currentLifeScreenRequestScopeOrNull() ?: return missingLifeScreenScopeJob()
        val productDate = draft.productDate?.trim()?.takeIf { it.isNotEmpty() }
        val todayDate = latestLifeScreenToday?.capsuleDate?.trim()?.takeIf { it.isNotEmpty() }
        if (productDate == null) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreenUi = rebuildLifeScreenUi(permanentError = "照片缺少日期绑定，请重新选择。")
            )
            return completedJob()
        }
        // A missing today date counts as a mismatch, so an upload is never bound to an unknown
        // day.
        if (todayDate == null || productDate != todayDate) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreenUi = rebuildLifeScreenUi(permanentError = "照片日期已变化，请重新选择。")
            )
            return completedJob()
        }
        val selectedPromptSnapshotId = draft.promptSnapshotId?.trim()?.takeIf { it.isNotEmpty() }
        val currentPromptSnapshotId = latestLifeScreenToday?.promptSnapshot?.snapshotId?.trim()?.takeIf { it.isNotEmpty() }
        // Rejected only when both snapshot ids are present and differ.
        if (selectedPromptSnapshotId != null && currentPromptSnapshotId != null && selectedPromptSnapshotId != currentPromptSnapshotId) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreenUi = rebuildLifeScreenUi(permanentError = "照片提示已变化，请重新选择。")
            )
            return completedJob()
        }
        val productDraft = draft.copy(
            productDate = productDate,
            promptSnapshotId = selectedPromptSnapshotId
        )
        // Canonical transport requires a prompt snapshot id.
        if (repository.canonicalProductionTransport && productDraft.promptSnapshotId.isNullOrBlank()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreenUi = rebuildLifeScreenUi(permanentError = "今日提示快照尚未准备好，请刷新后重试。")
            )
            return completedJob()
        }
        // Captured before the optimistic publish so a staging failure can restore exactly the
        // earlier today snapshot and preview for this prompt type.
        val optimisticToday = latestLifeScreenToday
        val optimisticPreviousPreview = lifeScreenLocalPhotoPreviews[productDraft.promptType.trim()]
        val localPhotoId = publishLifeScreenPhotoOptimistically(productDraft)
        val uploadTask = if (localPhotoId != null) {
            try {
                persistLifeScreenPhotoUploadTask(
                    draft = productDraft,
                    localPhotoId = localPhotoId,
                    expectedScope = expectedScope
                )
            } catch (error: LifeScreenUploadStagingException) {
                latestLifeScreenToday = optimisticToday
                // No preview existed before, so remove the optimistic one instead of leaving it
                // behind.
                if (optimisticPreviousPreview == null) {
                    lifeScreenLocalPhotoPreviews.remove(productDraft.promptType.trim())
                } else {
                    lifeScreenLocalPhotoPreviews[productDraft.promptType.trim()] = optimisticPreviousPreview
                }
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreenUi = rebuildLifeScreenUi(
                        isLifeScreenMutating = false,
                        permanentError = "照片本地暂存失败，请检查存储空间后重试。"
                    )
                )
                return completedJob()
            }
        } else {
            null
        }
        // Key precedence is the staged task's key, then the draft's, then a fresh random one, so a
        // retried staged upload reuses its original key.
        val stableIdempotencyKey = uploadTask?.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: productDraft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: "life-screen-photo-${UUID.randomUUID()}"
        val transportDraft = productDraft.copy(
            idempotencyKey = stableIdempotencyKey
        )
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreenUi = rebuildLifeScreenUi(
                isLifeScreenMutating = localPhotoId == null,
                permanentError = null
            )
        )
        // Created lazily, so the coroutine does not run until the returned job is started.
        return trackLifeScreenOperation(scope.launch(start = CoroutineStart.LAZY) {
            // Set only once the server has accepted the photo; the catch blocks use it to tell a
            // failed upload from a failed refresh afterwards.
            var uploadResult: LifeScreenPhoto? = null
            try {
                val photo = repository.createLifeScreenPhoto(
                    draft = transportDraft,
                    expectedScope = expectedScope
                )
                uploadResult = photo
                markLocalUploadTaskSynced(uploadTask)
                // Reads the current value rather than the pre-upload one, so changes made while
                // uploading are kept; a null snapshot stays null.
                val refreshedToday = latestLifeScreenToday
                val mergedToday = refreshedToday?.let { mergePhotoIntoToday(it, photo) }
                latestLifeScreenToday = mergedToday
                refreshCurrentLifeScreenSnapshotFromServer(
                    showLoading = true,
                    expectedScope = expectedScope
                )
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreenUi = rebuildLifeScreenUi()
                )
            } catch (error: CancellationException) {
                // A cancelled upload is recorded as paused only if the photo never reached the
                // server, and the exception is rethrown so cancellation still propagates.
                if (uploadResult == null && localPhotoId != null) {
                    markLocalUploadTaskFailed(
                        uploadTask,
                        error,
                        errorMessageOverride = "上传已暂停，稍后可继续。"
                    )
                }
                throw error
            } catch (error: Exception) {
                val uploadedBeforeRefresh = uploadResult
                // After a successful upload the staged task must not be marked failed, even if the
                // refresh threw.
                if (uploadedBeforeRefresh == null && localPhotoId != null) {
                    markLocalUploadTaskFailed(uploadTask, error)
                }
                val message = if (uploadedBeforeRefresh != null) {
                    "这张照片已经上传，最新瞬间刷新暂时失败。"
                } else {
                    releaseUiFailureMessage(error, "暂时无法上传这张照片，请稍后再试。")
                }
                _state.value = _state.value.copy(
                    surface = LifeScreenRouteSurface.LIFE_SCREEN,
                    lifeScreenUi = rebuildLifeScreenUi(
                        isLifeScreenMutating = false,
                        permanentError = message
                    )
                )
            }
        })
    }

    private class LifeScreenUploadStagingException(
        cause: Throwable
    ) : IllegalStateException("Life Screen media staging failed.", cause)
}
