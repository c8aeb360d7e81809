/*
 * Drops a retried pending capture by removing its outbox entry, then deleting its media file.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadTask

internal suspend fun CoShootRepository.discardRetriedPendingCapture(task: LocalUploadTask) {
    localUploadOutbox.remove(task.taskId)
    localUploadOutbox.deleteMediaFile(task.localFilePath)
}
