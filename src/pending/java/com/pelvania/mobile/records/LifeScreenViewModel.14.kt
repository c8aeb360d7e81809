package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.auth.NativeAuthApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

@Suppress("TooManyFunctions")
class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    private val localUploadOutbox: LocalUploadOutbox? = null
) : ViewModel() {
    private val scope: CoroutineScope
    val state: StateFlow<LifeScreenRouteState>
    private var latestLifeScreenToday: LifeScreenToday? = null
    private val lifeScreenDeletedPhotoIds = mutableSetOf<LifeScreenDeletionIdentity>()
    private val lifeScreenDeletionIdsInFlight = mutableSetOf<String>()

    private fun recordLifeScreenDeletionFailure(
        task: LocalUploadTask?,
        error: Exception
    ) {
        val outbox = localUploadOutbox ?: return
        val safeTask = task ?: return
        val failureResolution = classifyLocalUploadFailure(error)
        // Errors from the outbox are swallowed, so recording a failure never throws out of the
        // caller's catch block.
        runCatching {
            outbox.updateState(
                taskId = safeTask.taskId,
                state = LocalUploadTaskState.DELETION_PENDING,
                updatedAtEpochMs = System.currentTimeMillis(),
                failureKind = failureResolution.kind,
                failureMessage = error.message?.trim()?.takeIf { it.isNotEmpty() }
            )
        }
    }

    private suspend fun retryPendingLifeScreenDeletions(
        expectedScope: LifeCapsuleRequestScope
    ): LifeScreenDeletionRetryResult {
        val outbox = localUploadOutbox ?: return LifeScreenDeletionRetryResult(
            attempted = false,
            failed = false
        )
        val latestToday = latestLifeScreenToday ?: return LifeScreenDeletionRetryResult(
            attempted = false,
            failed = false
        )
        val safeAccountId = expectedScope.accountId
        val safeSpaceId = expectedScope.spaceId
        // Without a scope or a capsule date, the tombstones cannot be matched, so nothing is
        // attempted.
        if (
            safeAccountId.isEmpty() ||
            safeSpaceId.isBlank() ||
            latestToday.capsuleDate.isBlank()
        ) {
            return LifeScreenDeletionRetryResult(
                attempted = false,
                failed = false
            )
        }
        val pendingTasks = outbox.readDeletionTombstones(
            currentAccountId = safeAccountId,
            currentSpaceId = safeSpaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
            targetDate = latestToday.capsuleDate,
            lifecycleEpoch = expectedScope.lifecycleEpoch,
            capabilitySnapshotId = expectedScope.capabilitySnapshotId
        ).filter { it.isDeletionPending }
        if (pendingTasks.isEmpty()) {
            return LifeScreenDeletionRetryResult(
                attempted = false,
                failed = false
            )
        }
        var attempted = false
        var failed = false
        pendingTasks.forEach { task ->
            val itemId = task.deletedItemIdFromPayload() ?: return@forEach
            val deletionKey = task.surface.wireValue + ":" + itemId
            // The key joins surface and item id; a false add means another retry is already
            // deleting this item, so it is skipped and does not count as attempted. The finally
            // block frees the key after success, failure or cancellation.
            if (!lifeScreenDeletionIdsInFlight.add(deletionKey)) return@forEach
            attempted = true
            try {
                // The attempt count goes up and old failure details are cleared. This is stored by
                // upsert before the delete request is sent.
                val pendingTask = task.copy(
                    state = LocalUploadTaskState.DELETION_PENDING,
                    attemptCount = task.attemptCount + 1,
                    failureKind = null,
                    failureMessage = null,
                    nextRetryAtEpochMs = null,
                    updatedAtEpochMs = maxOf(System.currentTimeMillis(), task.createdAtEpochMs)
                )
                outbox.upsert(pendingTask)
                when (task.surface) {
                    LocalUploadSurface.LIFE_SCREEN_PHOTO -> {
                        deleteLifeScreenPhotoIdempotently(itemId, expectedScope)
                        // A null result means the tombstone state was not confirmed. Raising here
                        // sends the task to the catch, which marks the run failed and puts it back
                        // to DELETION_PENDING.
                        if (
                            outbox.updateState(
                                taskId = pendingTask.taskId,
                                state = LocalUploadTaskState.DELETION_TOMBSTONE,
                                updatedAtEpochMs = System.currentTimeMillis(),
                                failureKind = null,
                                failureMessage = null,
                                null
                            ) == null
                        ) {
                            error("Unable to confirm local deletion task.")
                        }
                        lifeScreenDeletedPhotoIds += lifeScreenDeletionIdentity(
                            surface = task.surface,
                            itemId = itemId,
                            targetDate = task.targetDate.orEmpty(),
                            expectedScope = expectedScope
                        )
                    }
                    else -> Unit
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown ahead of the general catch so that a cancelled retry is
                // never recorded as a failed deletion.
                throw error
            } catch (error: Exception) {
                failed = true
                recordLifeScreenDeletionFailure(task, error)
            } finally {
                lifeScreenDeletionIdsInFlight.remove(deletionKey)
            }
        }
        return LifeScreenDeletionRetryResult(
            attempted = attempted,
            failed = failed
        )
    }

    private fun lifeScreenDeletionRetryMessage(
        failed: Boolean,
        refreshFailed: Boolean
    ): String? = when {
        failed && refreshFailed -> "删除请求已暂存，最新瞬间刷新暂时失败，联网后会自动重试。"
        failed -> "删除请求已暂存，联网后会自动重试。"
        refreshFailed -> "删除请求已完成，最新瞬间刷新暂时失败。"
        else -> null
    }

    private fun lifeScreenDeletionFailureMessage(
        itemLabel: String,
        localTombstonePersisted: Boolean?,
        error: Exception
    ): String = when (localTombstonePersisted) {
        true -> "$itemLabel" + "已从当前页面隐藏，删除请求已暂存，联网后会自动重试。"
        false -> "$itemLabel" + "删除请求暂存失败，暂时无法完成删除，请稍后重试。"
        null -> releaseUiFailureMessage(error, "暂时无法删除${itemLabel}，请稍后再试。")
    }

    private suspend fun deleteLifeScreenPhotoIdempotently(
        localPhotoId: String,
        expectedScope: LifeCapsuleRequestScope
    ) {
        try {
            repository.deleteLifeScreenPhoto(localPhotoId, expectedScope)
        } catch (error: Exception) {
            // A 404 or 410 means the photo is already gone, so the retry still goes on to write
            // the tombstone.
            if (!isLifeScreenDeletionAlreadyAbsent(error)) throw error
        }
    }

    /**
     * Walks the whole cause chain, so a wrapped NativeAuthApiException with 404 or 410 still
     * counts as already absent.
     */
    private fun isLifeScreenDeletionAlreadyAbsent(error: Throwable?): Boolean {
        var current: Throwable? = error
        while (current != null) {
            if (
                current is NativeAuthApiException &&
                (current.statusCode == 404 || current.statusCode == 410)
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun lifeScreenDeletionErrorMessage(
        itemLabel: String,
        refreshFailed: Boolean,
        localTombstonePersisted: Boolean?
    ): String? = when {
        refreshFailed && localTombstonePersisted == false ->
            "$itemLabel" + "已删除，但最新瞬间刷新暂时失败，删除记录暂存也失败，请保持网络后刷新。"
        refreshFailed -> "$itemLabel" + "已删除，最新瞬间刷新暂时失败。"
        localTombstonePersisted == false ->
            "$itemLabel" + "已删除，但删除记录暂存失败，请保持网络后刷新。"
        else -> null
    }

    private fun mergePhotoIntoToday(
        today: LifeScreenToday,
        photo: LifeScreenPhoto
    ): LifeScreenToday {
        // Drops any photo with the same id or the same owner and prompt type, so each owner keeps
        // one photo per prompt; the new photo goes last.
        val retainedPhotos = today.photos.filterNot {
            it.id == photo.id ||
                (it.ownerAccountId == photo.ownerAccountId && it.promptType == photo.promptType)
        }
        return today.copy(
            status = if (today.status == "empty") "partial" else today.status,
            photos = retainedPhotos + photo
        )
    }

    private fun hydratePublishedLifeScreenPhoto(
        serverToday: LifeScreenToday,
        localPhotoId: String,
        submittedPhoto: LifeScreenPhoto
    ): LifeScreenToday {
        val serverPhoto = serverToday.photos.firstOrNull {
            it.ownerAccountId == submittedPhoto.ownerAccountId &&
                it.promptType == submittedPhoto.promptType
        }
        // The submitted photo is merged only when the server has none for that owner and prompt,
        // or has the same local id. Otherwise the server's photo is kept.
        return when {
            serverPhoto == null -> mergePhotoIntoToday(serverToday, submittedPhoto)
            serverPhoto.id == localPhotoId -> mergePhotoIntoToday(serverToday, submittedPhoto)
            else -> serverToday
        }
    }

}
