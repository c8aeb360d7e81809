package com.pelvania.mobile.records

import androidx.lifecycle.ViewModel
import java.io.File
import java.util.UUID

// Keeps the Life Screen day and stages, retries and restores its photo and voice uploads. Members used below that are declared in the rest of this class:
//   private fun LifeScreenPhoto.isVisibleForLifeScreen(): Boolean
//   private fun LifeScreenVoicePostcard.isVisibleForLifeScreen(): Boolean
//   private fun isLifeScreenUploadTaskInCurrentScope(task: LocalUploadTask): Boolean
//   private fun mergePhotoIntoToday(refreshedToday: LifeScreenToday, photo: LifeScreenPhoto): LifeScreenToday
//   private fun readLocalUploadBytes(task: LocalUploadTask): ByteArray?
//   private fun mergeRecoveredLifeScreenPhoto(task: LocalUploadTask, promptType: String, currentToday: LifeScreenToday, currentAccountId: String)
//   private fun LocalUploadTask.promptTypeFromPayloadOrSlot(): String?
//   private fun LocalUploadTask.durationMsFromPayload(): Int?
//   private fun LifeScreenPhotoDraft.toLocalLifeScreenPhoto(dayId: String, spaceId: String, capsuleDate: String, ownerAccountId: String): LifeScreenPhoto
//   private fun isLocalOnlyLifeScreenPhotoId(photoId: String): Boolean
//   fun deleteLocalVoiceDraft(draft: LifeScreenVoiceDraft?)
class LifeScreenViewModel(
    private val repository: LifeFeaturesTransportRepository,
    private val localUploadOutbox: LocalUploadOutbox?
) : ViewModel() {
    /**
     * Null until a day is loaded; staging throws and hydration returns early while it is null.
     */
    private var latestLifeScreenToday: LifeScreenToday? = null
    private val lifeScreenLocalPhotoPreviews = mutableMapOf<String, ByteArray>()
    private var lifeScreenVoiceUploadTaskId: String? = null
    var lifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
        private set
    private var uploadedLifeScreenVoiceDraft: LifeScreenVoiceDraft? = null
    /**
     * Returns null without changing anything when no day is loaded. Otherwise it stores the
     * preview and merges a local photo whose id is returned.
     */
    private fun publishLifeScreenPhotoOptimistically(draft: LifeScreenPhotoDraft): String? {
        val today = latestLifeScreenToday ?: return null
        // A missing account yields an empty owner id on the local photo.
        val ownerAccountId = repository.currentAccountId().orEmpty()
        val optimisticPhoto = draft.toLocalLifeScreenPhoto(
            dayId = today.dayId,
            spaceId = today.spaceId,
            capsuleDate = today.capsuleDate,
            ownerAccountId = ownerAccountId
        )
        lifeScreenLocalPhotoPreviews[draft.promptType] = draft.bytes
        latestLifeScreenToday = mergePhotoIntoToday(today, optimisticPhoto)
        return optimisticPhoto.id
    }
    private fun persistLifeScreenPhotoUploadTask(
        draft: LifeScreenPhotoDraft,
        localPhotoId: String?,
        expectedScope: LifeCapsuleRequestScope
    ): LocalUploadTask? {
        // Without an outbox nothing is staged and null is returned.
        val outbox = localUploadOutbox ?: return null
        val today = latestLifeScreenToday
            ?: throw LifeScreenUploadStagingException(
                IllegalStateException("The current Life Screen day is unavailable.")
            )
        val accountId = expectedScope.accountId
        val spaceId = expectedScope.spaceId
        val promptType = draft.promptType.trim()
        // accountId is checked as given, without trimming, while promptType is trimmed first, so a
        // blank prompt type is rejected.
        if (accountId.isEmpty() || promptType.isEmpty()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen upload context is incomplete.")
            )
        }
        // A day loaded for another space must not receive this upload. Both sides are trimmed
        // before comparing.
        if (today.spaceId.trim() != expectedScope.spaceId.trim()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen relationship space changed before staging.")
            )
        }
        val lifecycleEpoch = expectedScope.lifecycleEpoch
        // Clamped to at least 1 so a stored timestamp is never zero or negative.
        val now = System.currentTimeMillis().coerceAtLeast(1)
        // The random UUID keeps task ids distinct when the same prompt is staged twice on one day.
        // The id looks like "life-screen-photo-<capsuleDate>-<promptType>-<uuid>".
        val taskId = "life-screen-photo-${today.capsuleDate}-${promptType}-${UUID.randomUUID()}"
        return try {
            outbox.saveMediaFileAndUpsert(
                taskId = taskId,
                mimeType = draft.mimeType,
                originalFileName = draft.fileName,
                bytes = draft.bytes,
                buildTask = { packagedLocalFilePath ->
                    LocalUploadTask(
                        taskId = taskId,
                        surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
                        slotKey = "$promptType/${today.capsuleDate}",
                        capsuleDate = today.capsuleDate,
                        state = LocalUploadTaskState.QUEUED_ONLINE,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now,
                        localFilePath = packagedLocalFilePath,
                        mimeType = draft.mimeType,
                        payloadJson = LocalUploadPayloadJson.buildLifeScreenPhoto(
                            promptType = promptType,
                            localPhotoId = localPhotoId
                        ),
                        ownerAccountId = accountId,
                        spaceId = spaceId,
                        idempotencyKey = UUID.randomUUID().toString(),
                        lifeCapsuleId = expectedScope.familySpaceId,
                        lifecycleEpoch = lifecycleEpoch,
                        counterpartEpoch = expectedScope.counterpartEpoch,
                        targetDate = today.capsuleDate,
                        sourceRecordLocalId = today.dayId
                    )
                }
            )
        } catch (error: Exception) {
            // Any failure while saving the file or building the task surfaces as the single
            // staging exception type, with the original as its cause.
            throw LifeScreenUploadStagingException(error)
        }
    }
    private fun persistLifeScreenVoiceUploadTask(
        draft: LifeScreenVoiceDraft,
        expectedScope: LifeCapsuleRequestScope
    ): LocalUploadTask? {
        val outbox = localUploadOutbox ?: return null
        val today = latestLifeScreenToday
            ?: throw LifeScreenUploadStagingException(
                IllegalStateException("The current Life Screen day is unavailable.")
            )
        val accountId = expectedScope.accountId
        val spaceId = expectedScope.spaceId
        // Unlike photos, an empty voice recording is rejected before anything is written.
        if (accountId.isEmpty() || draft.bytes.isEmpty()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen voice upload context is incomplete.")
            )
        }
        if (today.spaceId.trim() != expectedScope.spaceId.trim()) {
            throw LifeScreenUploadStagingException(
                IllegalStateException("The Life Screen relationship space changed before staging.")
            )
        }
        val lifecycleEpoch = expectedScope.lifecycleEpoch
        val now = System.currentTimeMillis().coerceAtLeast(1)
        val taskId = "life-screen-voice-${today.capsuleDate}-${UUID.randomUUID()}"
        // Only the last path segment of the draft path is kept. For example, "/x/rec.m4a" gives
        // "rec.m4a", and a blank path gives null.
        val originalFileName =
            draft.localFilePath.trim().takeIf { it.isNotEmpty() }?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() }
        return try {
            outbox.saveMediaFileAndUpsert(
                taskId = taskId,
                mimeType = draft.mimeType,
                originalFileName = originalFileName,
                bytes = draft.bytes,
                buildTask = { packagedLocalFilePath ->
                    LocalUploadTask(
                        taskId = taskId,
                        surface = LocalUploadSurface.LIFE_SCREEN_VOICE,
                        slotKey = today.capsuleDate,
                        capsuleDate = today.capsuleDate,
                        state = LocalUploadTaskState.QUEUED_ONLINE,
                        createdAtEpochMs = now,
                        updatedAtEpochMs = now,
                        localFilePath = packagedLocalFilePath,
                        mimeType = draft.mimeType,
                        payloadJson = LocalUploadPayloadJson.buildLifeScreenVoice(
                            durationMs = draft.durationMs,
                            sourceVoiceDraftId = draft.localFilePath
                        ),
                        ownerAccountId = accountId,
                        spaceId = spaceId,
                        idempotencyKey = UUID.randomUUID().toString(),
                        lifeCapsuleId = expectedScope.familySpaceId,
                        lifecycleEpoch = lifecycleEpoch,
                        counterpartEpoch = expectedScope.counterpartEpoch,
                        targetDate = today.capsuleDate,
                        sourceRecordLocalId = today.dayId,
                        semanticFingerprint = LocalUploadPayloadJson.sha256(draft.bytes)
                    )
                }
            )
        } catch (error: Exception) {
            throw LifeScreenUploadStagingException(error)
        }
    }
    /**
     * The task record is removed before its media file is deleted. With no outbox or no task this
     * does nothing.
     */
    private fun markLocalUploadTaskSynced(task: LocalUploadTask?) {
        val outbox = localUploadOutbox ?: return
        task ?: return
        outbox.remove(task.taskId)
        outbox.deleteMediaFile(task.localFilePath)
    }
    /**
     * Callers must keep the returned copy. Without an outbox the task comes back unchanged, with
     * attemptCount not incremented.
     */
    private fun markLocalUploadTaskUploading(task: LocalUploadTask): LocalUploadTask {
        val outbox = localUploadOutbox ?: return task
        // Keeps updatedAtEpochMs from falling before createdAtEpochMs if the clock moved backwards
        // since staging.
        val now = maxOf(System.currentTimeMillis(), task.createdAtEpochMs)
        // A new attempt clears the failure details of the previous one.
        val claimed =
            task.copy(
                state = LocalUploadTaskState.UPLOADING,
                attemptCount = task.attemptCount + 1,
                failureKind = null,
                sanitizedError = null,
                nextAttemptAtEpochMs = null,
                updatedAtEpochMs = now
            )
        outbox.upsert(claimed)
        return claimed
    }
    private fun markLocalUploadTaskFailed(
        task: LocalUploadTask?,
        error: Exception,
        errorMessageOverride: String? = null
    ) {
        val outbox = localUploadOutbox ?: return
        task ?: return
        // The classification alone decides the resulting state and failure kind.
        val classification = classifyLocalUploadFailure(error)
        // A non-blank override wins, then the error's own message. If both are blank, no message
        // is stored.
        val sanitizedMessage =
            errorMessageOverride?.trim()?.takeIf { it.isNotEmpty() }
                ?: error.message?.trim()?.takeIf { it.isNotEmpty() }
        outbox.updateState(
            taskId = task.taskId,
            toState = classification.state,
            nowEpochMs = System.currentTimeMillis(),
            failureKind = classification.kind,
            sanitizedError = sanitizedMessage
        )
    }
    /**
     * Only retryable tasks for today's capsule date are restored. UPLOADING tasks are left as they
     * are.
     */
    private fun hydrateLifeScreenPhotoTasksFromOutbox() {
        val outbox = localUploadOutbox ?: return
        val today = latestLifeScreenToday ?: return
        val accountId = repository.currentAccountId().orEmpty().trim()
        if (accountId.isEmpty()) return

        outbox.readForSurface(
            ownerAccountId = accountId,
            spaceId = today.spaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO
        )
            .filter { task ->
                task.targetDate == today.capsuleDate &&
                    task.isRetryable() &&
                    isLifeScreenUploadTaskInCurrentScope(task)
            }
            .forEach { task ->
                val promptType = task.promptTypeFromPayloadOrSlot()
                // Tasks whose prompt type cannot be recovered are skipped and stay in the outbox.
                if (promptType.isNullOrEmpty()) return@forEach
                // A photo already posted for this prompt makes the pending task obsolete.
                val alreadyHydrated = currentLifeScreenToday()?.photos?.any { photo ->
                    photo.ownerAccountId == accountId &&
                        photo.promptType == promptType &&
                        !isLocalOnlyLifeScreenPhotoId(photo.id) &&
                        photo.isVisibleForLifeScreen()
                } == true
                if (alreadyHydrated) {
                    outbox.remove(task.taskId)
                    outbox.deleteMediaFile(task.localFilePath)
                    return@forEach
                }
                // A task whose cached file is gone can never succeed, so it is marked terminal
                // instead of being retried.
                val bytes = readLocalUploadBytes(task)
                if (bytes == null) {
                    outbox.updateState(
                        taskId = task.taskId,
                        toState = LocalUploadTaskState.FAILED_TERMINAL,
                        nowEpochMs = System.currentTimeMillis(),
                        failureKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
                        sanitizedError = "本地缓存文件不存在。"
                    )
                    return@forEach
                }
                // The preview is stored before the merge, keyed by prompt type, replacing any
                // earlier preview for that prompt.
                lifeScreenLocalPhotoPreviews[promptType] = bytes
                mergeRecoveredLifeScreenPhoto(
                    task = task,
                    promptType = promptType,
                    currentToday = currentLifeScreenToday() ?: today,
                    currentAccountId = accountId
                )
            }
    }
    private fun hydrateLifeScreenVoiceTasksFromOutbox(): LocalUploadTask? {
        val today = latestLifeScreenToday ?: return null
        val accountId = repository.currentAccountId().orEmpty().trim()
        if (accountId.isEmpty()) return null
        // The postcard list is checked first; the single voicePostcard field is the fallback.
        val visiblePostcard =
            today.voicePostcards.firstOrNull { postcard ->
                postcard.ownerAccountId == accountId && postcard.isVisibleForLifeScreen()
            } ?: today.voicePostcard?.takeIf { postcard ->
                postcard.ownerAccountId == accountId && postcard.isVisibleForLifeScreen()
            }
        // A postcard already posted today makes local voice drafts and pending tasks obsolete.
        val outbox =
            if (visiblePostcard != null) {
                // Drafts are cleared even when there is no outbox, because the clearing runs
                // before the null check on the outbox.
                deleteLocalVoiceDraft(lifeScreenVoiceDraft)
                deleteLocalVoiceDraft(uploadedLifeScreenVoiceDraft)
                lifeScreenVoiceDraft = null
                uploadedLifeScreenVoiceDraft = null
                lifeScreenVoiceUploadTaskId = null
                localUploadOutbox
            } else {
                localUploadOutbox
            } ?: return null
        if (visiblePostcard != null) {
            // With a postcard already visible, UPLOADING tasks are discarded too, not only
            // retryable ones.
            outbox.readForSurface(
                ownerAccountId = accountId,
                spaceId = today.spaceId,
                surface = LocalUploadSurface.LIFE_SCREEN_VOICE
            )
                .filter { task ->
                    task.targetDate == today.capsuleDate &&
                        (task.isRetryable() || task.state == LocalUploadTaskState.UPLOADING) &&
                        isLifeScreenUploadTaskInCurrentScope(task)
                }
                .forEach { task ->
                    outbox.remove(task.taskId)
                    outbox.deleteMediaFile(task.localFilePath)
                }
            return null
        }
        // Restores only the newest task by createdAtEpochMs, with taskId breaking ties. Older
        // tasks for the same day stay in the outbox untouched.
        val task =
            outbox.readForSurface(
                ownerAccountId = accountId,
                spaceId = today.spaceId,
                surface = LocalUploadSurface.LIFE_SCREEN_VOICE
            )
                .filter { task ->
                    task.targetDate == today.capsuleDate &&
                        (task.isRetryable() || task.state == LocalUploadTaskState.UPLOADING) &&
                        isLifeScreenUploadTaskInCurrentScope(task)
                }
                .sortedWith(
                    compareBy<LocalUploadTask> { it.createdAtEpochMs }
                        .thenBy { it.taskId }
                )
                .lastOrNull()
                ?: return null
        val bytes = readLocalUploadBytes(task)
        if (bytes == null) {
            outbox.updateState(
                taskId = task.taskId,
                toState = LocalUploadTaskState.FAILED_TERMINAL,
                nowEpochMs = System.currentTimeMillis(),
                failureKind = LocalUploadFailureKind.LOCAL_FILE_MISSING,
                sanitizedError = "本地缓存文件不存在。"
            )
            return null
        }
        val durationMs = task.durationMsFromPayload()
        // Accepts 1 to 10,000 ms inclusive. A missing or zero duration is also recorded under
        // DURATION_TOO_LONG, and the task is made terminal rather than retried.
        if (durationMs == null || durationMs !in 1..10_000) {
            outbox.updateState(
                taskId = task.taskId,
                toState = LocalUploadTaskState.FAILED_TERMINAL,
                nowEpochMs = System.currentTimeMillis(),
                failureKind = LocalUploadFailureKind.DURATION_TOO_LONG,
                sanitizedError = "声音明信片时长无效。"
            )
            return null
        }
        lifeScreenVoiceDraft =
            LifeScreenVoiceDraft(
                mimeType = task.mimeType?.trim()?.takeIf { it.isNotEmpty() } ?: "audio/mp4",
                bytes = bytes,
                durationMs = durationMs,
                localFilePath = task.localFilePath.orEmpty(),
                idempotencyKey = task.idempotencyKey,
                targetDate = task.targetDate
            )
        // Records which outbox task the restored draft belongs to.
        lifeScreenVoiceUploadTaskId = task.taskId
        return task
    }
    /**
     * Returns at most one task per prompt type. Tasks without a prompt type are dropped.
     */
    private fun retryableLifeScreenPhotoTasksByPrompt(
        today: LifeScreenToday,
        accountId: String
    ): Map<String, LocalUploadTask> {
        val outbox = localUploadOutbox ?: return emptyMap()
        val normalizedAccountId = accountId.trim()
        if (normalizedAccountId.isEmpty()) return emptyMap()
        return outbox.readForSurface(
            ownerAccountId = normalizedAccountId,
            spaceId = today.spaceId,
            surface = LocalUploadSurface.LIFE_SCREEN_PHOTO
        )
            .filter { task ->
                task.targetDate == today.capsuleDate &&
                    (task.isRetryable() || task.state == LocalUploadTaskState.UPLOADING) &&
                    isLifeScreenUploadTaskInCurrentScope(task)
            }
            .mapNotNull { task ->
                task.promptTypeFromPayloadOrSlot()?.let { promptType -> promptType to task }
            }
            .groupBy(keySelector = { it.first }, valueTransform = { it.second })
            .mapValues { (_, tasks) ->
                tasks.maxWith(
                    compareBy<LocalUploadTask> {
                        // UPLOADING wins over any retryable state, and updatedAtEpochMs only
                        // breaks ties within the same rank. For example, an UPLOADING task updated
                        // at 100 beats a QUEUED_ONLINE task updated at 900.
                        if (it.state == LocalUploadTaskState.UPLOADING) 1 else 0
                    }
                        .thenBy { it.updatedAtEpochMs }
                )
            }
    }
    private fun currentLifeScreenToday(): LifeScreenToday? = latestLifeScreenToday
    /**
     * Wraps the underlying failure as its cause under one fixed message.
     */
    private class LifeScreenUploadStagingException(cause: Throwable) :
        IllegalStateException("Life Screen media staging failed.", cause)

}
