/*
 * Builds the outbox record for a photo taken on the life screen, aimed at today's capsule date,
 * once the photo has a local file path. All identity, scope and draft data is captured at
 * construction and invoke only adds the path. Repeated calls on one instance give tasks with the
 * same taskId and timestamps, each starting UPLOADING with attemptCount 1.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal class LifeScreenPhotoUploadTaskFactory(
    private val taskId: String,
    private val currentAccountId: String,
    private val currentSpaceId: String,
    private val relationshipLifecycleEpoch: String,
    private val expectedScope: LifeCapsuleRequestScope,
    private val currentToday: LifeScreenToday,
    private val promptType: String,
    private val draft: LifeScreenPhotoDraft,
    private val localPhotoId: String,
    private val now: Long,
) : (String) -> LocalUploadTask {
    /**
     * The slot key joins capsule date, prompt type and "self", so date D with prompt type mood
     * gives D:mood:self. sizeBytes is the length of the draft's in-memory bytes, not a size read
     * from the file. A blank promptSnapshotId becomes null, and a missing or blank idempotency key
     * falls back to taskId.
     */
    override fun invoke(localFilePath: String): LocalUploadTask = LocalUploadTask(
        taskId = taskId,
        accountId = currentAccountId,
        spaceId = currentSpaceId,
        relationshipLifecycleEpoch = relationshipLifecycleEpoch,
        relationshipCapabilitySnapshotId = expectedScope.capabilitySnapshotId,
        surface = LocalUploadSurface.LIFE_SCREEN_PHOTO,
        targetDate = currentToday.capsuleDate,
        targetSlotKey = "${currentToday.capsuleDate}:$promptType:self",
        mediaKind = LocalUploadMediaKind.IMAGE,
        mimeType = draft.mimeType,
        fileName = draft.fileName,
        sizeBytes = draft.bytes.size.toLong(),
        localFilePath = localFilePath,
        payloadJson = simpleJsonObject(
            "promptType" to simpleJsonString(promptType),
            "uploadSource" to simpleJsonString(draft.uploadSource),
            "localPhotoId" to simpleJsonString(localPhotoId),
            "promptSnapshotId" to draft.promptSnapshotId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
        ),
        idempotencyKey = draft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() } ?: taskId,
        state = LocalUploadTaskState.UPLOADING,
        attemptCount = 1,
        createdAtEpochMs = now,
        updatedAtEpochMs = now,
    )
}
