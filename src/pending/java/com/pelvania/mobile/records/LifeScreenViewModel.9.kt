package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class LifeScreenViewModel : ViewModel() {
    private val _state = MutableStateFlow(
        LifeScreenRouteState(
            lifeScreen = LifeScreenUiState(
                isLoading = true,
                canViewLifeScreen = true,
                canActOnLifeScreen = false,
                canViewJournalReplay = false,
                lockedMessage = LOCKED_TODAY_MESSAGE,
                errorMessage = null,
            ),
        ),
    )
    private val scope: CoroutineScope = viewModelScope
    private var latestLifeScreenToday: LifeScreenToday? = null
    private val lifeScreenLocalPhotoPreviews = mutableMapOf<String, ByteArray>()
    private val lifeScreenDeletedPhotoIds = mutableSetOf<LifeScreenDeletionIdentity>()
    private val lifeScreenDeletionIdsInFlight = mutableSetOf<String>()

    /**
     * Validates the request, marks the photo as in flight and runs the deletion in a lazily started job.
     * When staging does not persist, the previous local state is restored.
     */
    fun deleteLifeScreenPhoto(promptType: String, photoId: String): Job {
        // A blank id returns a finished job and leaves the state unchanged.
        val normalizedPhotoId = photoId.trim()
        if (normalizedPhotoId.isEmpty()) return completedJob()
        if (rejectLifeScreenPhotoMutationIfBlocked()) return completedJob()
        if (!isCurrentLifeScreenEditable()) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = rebuildLifeScreenUi(notice = "\u5386\u53f2\u77ac\u95f4\u4e0d\u80fd\u4fee\u6539\u3002"),
            )
            return completedJob()
        }
        val expectedScope = currentLifeScreenRequestScopeOrNull()
            ?: return missingLifeScreenScopeJob()
        // Built from the trimmed id, so ids that differ only in surrounding whitespace count as
        // the same deletion.
        val deletionOperationKey = "photo:$normalizedPhotoId"
        val normalizedPromptType = promptType.trim()
        if (!isCurrentOwnLifeScreenPhoto(normalizedPromptType, normalizedPhotoId, expectedScope)) {
            _state.value = _state.value.copy(
                surface = LifeScreenRouteSurface.LIFE_SCREEN,
                lifeScreen = _state.value.lifeScreen.copy(notice = "\u56fe\u7247\u72b6\u6001\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u8bd5\u3002"),
            )
            return completedJob()
        }
        // A second request for the same photo while one is still running makes add return false,
        // so it gets a finished job instead of a duplicate deletion.
        if (!lifeScreenDeletionIdsInFlight.add(deletionOperationKey)) return completedJob()
        // Captured before any local change so the failure branch can put them back when staging
        // did not persist.
        val previousLifeScreenToday = latestLifeScreenToday
        val previousLocalPhotoPreview = lifeScreenLocalPhotoPreviews[normalizedPromptType]
        _state.value = _state.value.copy(
            surface = LifeScreenRouteSurface.LIFE_SCREEN,
            lifeScreen = rebuildLifeScreenUi(
                showProgress = true,
                notice = null,
            ),
        )
        // The job does not run yet when launch returns, so it is handed to
        // trackLifeScreenOperation before any of its body executes.
        val operation = scope.launch(start = CoroutineStart.LAZY) {
            try {
                var stageResult = LifeScreenDeletionStage()
                var deletionTombstonePersisted: Boolean? = null
                try {
                    // Ownership is checked again here because the current snapshot can change
                    // between the call and the job running.
                    if (!isCurrentOwnLifeScreenPhoto(normalizedPromptType, normalizedPhotoId, expectedScope)) {
                        _state.value = _state.value.copy(
                            surface = LifeScreenRouteSurface.LIFE_SCREEN,
                            lifeScreen = _state.value.lifeScreen.copy(notice = "\u56fe\u7247\u72b6\u6001\u5df2\u66f4\u65b0\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u8bd5\u3002"),
                        )
                        return@launch
                    }
                    stageResult = stageLifeScreenDeletion(
                        surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        itemId = normalizedPhotoId,
                        expectedScope = expectedScope,
                    )
                    // A result without a persisted flag or a task counts as a failure and goes to
                    // the rollback branch below.
                    if (stageResult.persisted != true || stageResult.task == null) {
                        throw IllegalStateException("Life Screen photo deletion staging did not persist.")
                    }
                    // Local state is updated only after staging persisted, so from here a failure
                    // is recorded against the staged task instead of being rolled back.
                    lifeScreenDeletedPhotoIds += lifeScreenDeletionIdentity(
                        LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        normalizedPhotoId,
                        latestLifeScreenToday?.capsuleDate.orEmpty(),
                        expectedScope,
                    )
                    lifeScreenLocalPhotoPreviews.remove(normalizedPromptType)
                    latestLifeScreenToday = latestLifeScreenToday?.removeLifeScreenPhotoFromToday(normalizedPhotoId)
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(showProgress = true, notice = null),
                    )
                    deleteLifeScreenPhotoIdempotently(normalizedPhotoId, expectedScope)
                    deletionTombstonePersisted = persistLifeScreenDeletionTask(
                        LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        normalizedPhotoId,
                        LocalUploadTaskState.DELETION_TOMBSTONE,
                        expectedScope,
                    )
                    // The deletion has already been sent, so a failed refresh only changes the
                    // notice and does not count as a deletion failure.
                    var refreshFailure: Exception? = null
                    try {
                        refreshCurrentLifeScreenSnapshotFromServer(
                            forceRemote = true,
                            expectedScope = expectedScope,
                        )
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so it is not reported as a refresh failure.
                        throw cancellation
                    } catch (error: Exception) {
                        refreshFailure = error
                    }
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            showProgress = false,
                            notice = lifeScreenDeletionErrorMessage(
                                "\u7167\u7247",
                                refreshFailure != null,
                                deletionTombstonePersisted,
                            ),
                        ),
                    )
                } catch (cancellation: CancellationException) {
                    // Rethrown so a cancelled job is not reported as a failed deletion; the
                    // in-flight key is still cleared.
                    throw cancellation
                } catch (deletionFailure: Exception) {
                    val failedTask = stageResult.task
                    if (stageResult.persisted == true && failedTask != null) {
                        recordLifeScreenDeletionFailure(failedTask, deletionFailure)
                    } else {
                        // Staging never persisted, so the deleted mark, today snapshot and preview
                        // go back to what they were before the job.
                        lifeScreenDeletedPhotoIds -= lifeScreenDeletionIdentity(
                            LocalUploadSurface.LIFE_SCREEN_PHOTO,
                            normalizedPhotoId,
                            previousLifeScreenToday?.capsuleDate.orEmpty(),
                            expectedScope,
                        )
                        latestLifeScreenToday = previousLifeScreenToday
                        // When there was no preview before, none is put back.
                        previousLocalPhotoPreview?.let { preview ->
                            lifeScreenLocalPhotoPreviews[normalizedPromptType] = preview
                        }
                    }
                    _state.value = _state.value.copy(
                        surface = LifeScreenRouteSurface.LIFE_SCREEN,
                        lifeScreen = rebuildLifeScreenUi(
                            reloading = false,
                            notice = lifeScreenDeletionFailureMessage(
                                itemLabel = "\u7167\u7247",
                                staged = stageResult.persisted,
                                error = deletionFailure,
                            ),
                        ),
                    )
                    return@launch
                }
            } finally {
                // Runs on every exit, including early return, failure and cancellation, so the
                // photo can be deleted again later.
                lifeScreenDeletionIdsInFlight -= deletionOperationKey
            }
        }
        return trackLifeScreenOperation(operation)
    }

}
