package com.pelvania.mobile.records

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.Job

class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    private val voiceRecorder: LifeScreenVoiceRecorder = NoopLifeScreenVoiceRecorder,
    private val localUploadOutbox: LocalUploadOutbox? = null,
) : ViewModel() {
    private val lifeScreenOperationJobs = Collections.synchronizedSet(mutableSetOf<Job>())
    private val retryingLifeScreenPhotoTaskIds = mutableSetOf<String>()

    private fun lifeCapsuleSummary(today: LifeScreenToday): String {
        val photoCount = today.photos.count { it.isVisibleForLifeScreen() }
        val voiceCount = today.voicePostcards.count { it.isVisibleForLifeScreen() }
        // Any status other than "completed" or "partial", including an unknown one, reads as not
        // started.
        val status = when (today.status) {
            "completed" -> "已完成"
            "partial" -> "进行中"
            else -> "还没开始"
        }
        return "$status · $photoCount 张照片，$voiceCount 张声音明信片"
    }

    private fun photoSlot(
        ownerLabel: String,
        photo: LifeScreenPhoto?,
        localPreviewBytes: ByteArray? = null,
        localUploadTask: LocalUploadTask? = null,
    ): LifeScreenPhotoSlotUiState {
        return LifeScreenPhotoSlotUiState(
            ownerLabel = ownerLabel,
            photoId = photo?.id?.takeUnless { isLocalOnlyLifeScreenPhotoId(it) },
            isSubmitted = photo != null,
            signedUrl = photo?.signedUrl,
            localPreviewBytes = localPreviewBytes,
            uploadSource = photo?.uploadSource,
            localUploadTaskId = localUploadTask?.taskId,
            localUploadTaskState = localUploadTask?.state,
            isRetryingLocalUpload = localUploadTask?.state == LocalUploadTaskState.UPLOADING ||
                localUploadTask?.taskId in retryingLifeScreenPhotoTaskIds,
        )
    }

    private fun LifeScreenPhotoDraft.toLocalLifeScreenPhoto(
        dayId: String,
        spaceId: String,
        capsuleDate: String,
        ownerAccountId: String,
    ): LifeScreenPhoto {
        // Despite the name, this is an ISO-8601 instant string ending in Z, not a millisecond
        // count. The zone does not change the value, because toInstant() drops it.
        val nowMillis = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toInstant().toString()
        val token = UUID.randomUUID().toString()
        return LifeScreenPhoto(
            id = buildLocalLifeScreenPhotoId(promptType = promptType, token = token),
            dayId = dayId,
            spaceId = spaceId,
            capsuleDate = capsuleDate,
            ownerAccountId = ownerAccountId,
            promptType = promptType,
            uploadSource = uploadSource,
            mediaUrl = "local-life-screen-$promptType-$token",
            status = "active",
            createdAt = nowMillis,
            updatedAt = nowMillis,
        )
    }

    private fun buildLocalLifeScreenPhotoId(promptType: String, token: String): String {
        return "local-life-screen-${promptType.trim()}-$token"
    }

    private fun isLocalOnlyLifeScreenPhotoId(photoId: String): Boolean {
        return photoId.startsWith("local-life-screen-")
    }

    // Registers the job until it completes, then starts it.
    private fun trackLifeScreenOperation(job: Job): Job {
        synchronized(lifeScreenOperationJobs) {
            lifeScreenOperationJobs.add(job)
        }
        // If the job has already completed, this handler runs at once. Adding the job first
        // ensures its removal always follows the add.
        job.invokeOnCompletion {
            synchronized(lifeScreenOperationJobs) {
                lifeScreenOperationJobs.remove(job)
            }
        }
        job.start()
        return job
    }

    private fun voiceSlot(
        ownerLabel: String,
        postcard: LifeScreenVoicePostcard?,
        localFilePath: String? = null,
    ): LifeScreenVoiceSlotUiState {
        return LifeScreenVoiceSlotUiState(
            ownerLabel = ownerLabel,
            postcardId = postcard?.id,
            isSubmitted = postcard != null,
            contentUrl = postcard?.signedUrl,
            localFilePath = localFilePath,
            durationMillis = postcard?.durationMs,
        )
    }

    private fun deleteLocalVoiceDraft(draft: LifeScreenVoiceDraft?) {
        // A null draft, a null path or a blank path deletes nothing.
        val localFilePath = draft?.localFilePath?.trim().orEmpty()
        if (localFilePath.isEmpty()) return
        // A failed or missing-file delete is ignored.
        runCatching {
            File(localFilePath).delete()
        }
    }

    /**
     * Gives callers a Job to return when no work is started.
     */
    private fun completedJob(): Job = Job().apply { complete() }

    private data class LifeScreenDeletionIdentity(
        val surface: LocalUploadSurface,
        val accountId: String,
        val spaceId: String,
        val targetDate: String,
        val lifecycleEpoch: String,
        val capabilitySnapshotId: String?,
        val itemId: String,
    ) {
        fun matches(
            surface: LocalUploadSurface,
            targetDate: String,
            expectedScope: LifeCapsuleRequestScope,
        ): Boolean {
            // Only the scope side is trimmed, so stored fields must already be trimmed to match.
            // itemId is not compared.
            return this.surface == surface &&
                accountId == expectedScope.accountId.trim() &&
                spaceId == expectedScope.spaceId.trim() &&
                this.targetDate == targetDate.trim() &&
                lifecycleEpoch == expectedScope.lifecycleEpoch.trim() &&
                capabilitySnapshotId == expectedScope.capabilitySnapshotId?.trim().orEmpty().ifBlank { null }
        }
    }

    private data class LifeScreenDeletionRetryResult(
        val attempted: Boolean = false,
        val failed: Boolean = false,
    )

    private data class LifeScreenDeletionStage(
        val task: LocalUploadTask? = null,
        val persisted: Boolean? = null,
    )

    private class LifeScreenUploadStagingException(
        cause: Throwable,
    ) : IllegalStateException("Life Screen media staging failed.", cause)

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory {
            // The application context keeps the recorder from holding an Activity.
            val appContext = context.applicationContext
            return factory(
                repository = LifeFeaturesTransportRepository.fromContext(context),
                voiceRecorder = AndroidLifeScreenVoiceRecorder(appContext),
                localUploadOutbox = LocalUploadOutbox.fromContext(context.applicationContext),
            )
        }

        fun factory(
            repository: LifeFeaturesTransportRepository,
            voiceRecorder: LifeScreenVoiceRecorder = NoopLifeScreenVoiceRecorder,
            localUploadOutbox: LocalUploadOutbox? = null,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                /**
                 * Always builds LifeScreenViewModel, whatever modelClass is asked for.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return LifeScreenViewModel(
                        repository = repository,
                        voiceRecorder = voiceRecorder,
                        localUploadOutbox = localUploadOutbox,
                    ) as T
                }
            }
        }
    }
}
