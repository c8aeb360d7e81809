/*
 * Builds a predicate, bound to one request scope, that picks which local upload tasks appear as
 * pending co-shoot slots.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LifeCapsuleRequestScope
import com.pelvania.mobile.records.LocalUploadTask

private class CoShootPendingTaskMatchesScope(
    private val requestScope: LifeCapsuleRequestScope,
) : (LocalUploadTask) -> Boolean {
    override fun invoke(task: LocalUploadTask): Boolean {
        // Both checks must pass, and the scope check runs first and short-circuits.
        return coShootTaskMatchesRequestScope(task, requestScope) &&
            shouldShowCoShootPendingUpload(task)
    }
}

internal fun LifeCapsuleRequestScope.pendingSlotFilter(): (LocalUploadTask) -> Boolean = CoShootPendingTaskMatchesScope(this)
