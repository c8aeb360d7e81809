/*
 * Turns a staged co-shoot video capture into a queued local upload task once its file has been
 * written to a local path. Every input is fixed when the object is built, and it is then invoked
 * with that path. It rechecks the repository scope, builds an upload payload for the slot's date
 * and hour, and wraps the payload in a task record for the life capsule clip surface.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.LifeCapsuleOutboxOperation
import com.pelvania.mobile.lifecapsule.LifeCapsuleOutboxPayload
import com.pelvania.mobile.lifecapsule.serializeLifeCapsuleOutboxPayload
import com.pelvania.mobile.records.LifeCapsuleRequestScope
import com.pelvania.mobile.records.LocalUploadMediaKind
import com.pelvania.mobile.records.LocalUploadSurface
import com.pelvania.mobile.records.LocalUploadTask
import com.pelvania.mobile.records.LocalUploadTaskState

internal class CoShootStagedCaptureTask(
    private val repository: CoShootRepository,
    private val scope: CoShootScope,
    private val key: CoShootSlotKey,
    private val durationSeconds: Int,
    private val taskId: String,
    private val requestScope: LifeCapsuleRequestScope,
    private val normalizedMimeType: String,
    private val fileName: String?,
    private val bytes: ByteArray,
    private val now: Long,
) : (String) -> LocalUploadTask {
    override fun invoke(localPath: String): LocalUploadTask {
        // This check runs before anything is built, so if it throws, no payload or task is
        // produced.
        repository.requireCurrentScope(scope)
        // requireNotNull throws IllegalArgumentException when the path yields no local video URI
        // string.
        val localUri = requireNotNull(coShootLocalVideoUriString(localPath))
        val payload = LifeCapsuleOutboxPayload(
            operation = LifeCapsuleOutboxOperation.UPLOAD,
            localVideoUriString = localUri,
            targetDate = key.date.toString(),
            slotHour = key.hour,
            durationSeconds = normalizeCoShootCaptureDurationSeconds(durationSeconds),
        )
        // The task id also serves as the idempotency key. The task starts QUEUED with zero
        // attempts, and its created and updated times share the one now value. A blank fileName
        // becomes null, and sizeBytes comes from the held bytes, not from the file at localPath.
        return LocalUploadTask(
            taskId = taskId,
            accountId = scope.accountId.trim(),
            spaceId = requestScope.spaceId.trim(),
            relationshipLifecycleEpoch = requestScope.lifecycleEpoch.trim(),
            relationshipCapabilitySnapshotId = requestScope.capabilitySnapshotId,
            surface = LocalUploadSurface.LIFE_CAPSULE_CLIP,
            targetDate = key.date.toString(),
            targetSlotKey = key.stableId,
            mediaKind = LocalUploadMediaKind.VIDEO,
            mimeType = normalizedMimeType,
            fileName = fileName?.trim()?.takeIf { it.isNotEmpty() },
            sizeBytes = bytes.size.toLong(),
            localFilePath = localPath,
            payloadJson = payload.serializeLifeCapsuleOutboxPayload(),
            idempotencyKey = taskId,
            state = LocalUploadTaskState.QUEUED,
            attemptCount = 0,
            createdAtEpochMs = now,
            updatedAtEpochMs = now,
        )
    }
}
