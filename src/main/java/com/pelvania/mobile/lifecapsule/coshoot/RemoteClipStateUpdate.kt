/*
 * Writes one task's failure resolution back to the local upload outbox, recording its new state
 * and kind, the current wall-clock time in milliseconds and the error's message, which may be
 * null.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadFailureResolution
import com.pelvania.mobile.records.LocalUploadTask

internal class RemoteClipStateUpdate(
    private val repository: CoShootRepository,
    private val task: LocalUploadTask,
    private val resolution: LocalUploadFailureResolution,
    private val error: Throwable
) {
    // The last parameter of updateState is left at its default.
    fun execute() = repository.localUploadOutbox.updateState(
        task.taskId,
        resolution.state,
        System.currentTimeMillis(),
        resolution.kind,
        error.message
    )
}
