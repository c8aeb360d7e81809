/*
 * Drops a resumed pending capture by removing its outbox entry first and then deleting its media
 * file.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadTask

internal suspend fun CoShootRepository.discardResumedPendingCapture(
    task: LocalUploadTask,
) {
    localUploadOutbox.remove(task.taskId)
    localUploadOutbox.deleteMediaFile(task.localFilePath)
}
