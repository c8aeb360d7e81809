/*
 * Builds the outbox record for a life-screen voice note, aimed at today's capsule date, once the
 * recording has a local file path. Everything else is captured at construction, and the task
 * starts UPLOADING with attemptCount 1 and equal created and updated times.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString

internal class LifeScreenVoiceUploadTaskFactory(
    private val taskId: String,
    private val currentAccountId: String,
    private val currentSpaceId: String,
    private val relationshipLifecycleEpoch: String,
    private val expectedScope: LifeCapsuleRequestScope,
    private val currentToday: LifeScreenToday,
    private val draft: LifeScreenVoiceDraft,
    private val fileName: String,
    private val now: Long,
) : (String) -> LocalUploadTask {
    /**
     * Every voice task for a date targets the same slot, date:voice:self. durationMs goes in as
     * its plain toString text rather than through simpleJsonString. A missing or blank idempotency
     * key falls back to taskId.
     */
    override fun invoke(localFilePath: String): LocalUploadTask = LocalUploadTask(
        taskId = taskId,
        accountId = currentAccountId,
        spaceId = currentSpaceId,
        relationshipLifecycleEpoch = relationshipLifecycleEpoch,
        relationshipCapabilitySnapshotId = expectedScope.capabilitySnapshotId,
        surface = LocalUploadSurface.LIFE_SCREEN_VOICE,
        targetDate = currentToday.capsuleDate,
        targetSlotKey = "${currentToday.capsuleDate}:voice:self",
        mediaKind = LocalUploadMediaKind.AUDIO,
        mimeType = draft.mimeType,
        fileName = fileName,
        sizeBytes = draft.bytes.size.toLong(),
        localFilePath = localFilePath,
        payloadJson = simpleJsonObject(
            "durationMs" to draft.durationMs.toString(),
            "source" to simpleJsonString("voice"),
            "productDate" to simpleJsonString(currentToday.capsuleDate),
        ),
        idempotencyKey = draft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() } ?: taskId,
        state = LocalUploadTaskState.UPLOADING,
        attemptCount = 1,
        createdAtEpochMs = now,
        updatedAtEpochMs = now,
    )
}
