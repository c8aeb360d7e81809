/*
 * Records a resumed pending capture's failure in the outbox. The state and error kind come from
 * the resolution, the message comes from the error, and the update is stamped with the current
 * time.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadFailureResolution
import com.pelvania.mobile.records.LocalUploadTask

internal suspend fun CoShootRepository.markResumedPendingCaptureFailed(
    task: LocalUploadTask,
    resolution: LocalUploadFailureResolution,
    error: Throwable,
): LocalUploadTask? {
    // Returns the outbox's result unchanged, which may be null; a null error message is passed
    // through as is.
    return localUploadOutbox.updateState(
        taskId = task.taskId,
        state = resolution.state,
        updatedAtEpochMs = System.currentTimeMillis(),
        lastErrorKind = resolution.kind,
        lastErrorMessage = error.message,
    )
}
