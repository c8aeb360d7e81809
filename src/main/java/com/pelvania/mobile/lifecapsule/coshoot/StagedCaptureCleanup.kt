/*
 * Drops a task from the local upload outbox, removing its outbox entry before deleting its local
 * media file.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadTask

internal class StagedCaptureCleanup(
    private val repository: CoShootRepository,
    private val task: LocalUploadTask
) {
    fun execute() {
        repository.localUploadOutbox.remove(task.taskId)
        repository.localUploadOutbox.deleteMediaFile(task.localFilePath)
    }
}
