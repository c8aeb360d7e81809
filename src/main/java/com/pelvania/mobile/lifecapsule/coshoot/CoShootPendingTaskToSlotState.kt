/*
 * Provides one shared, stateless mapper that turns a local upload task into a co-shoot slot state,
 * or into null when the task yields none.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LocalUploadTask

private object CoShootPendingTaskToSlotState : (LocalUploadTask) -> CoShootSlotState? {
    override fun invoke(task: LocalUploadTask): CoShootSlotState? {
        return task.toCoShootSlotStateOrNull()
    }
}

internal val pendingSlotMapper: (LocalUploadTask) -> CoShootSlotState? = CoShootPendingTaskToSlotState
