/*
 * Returns the pending co-shoot slot states for a request scope by delegating to
 * readPendingCoShootSlotStates.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LifeCapsuleRequestScope

internal suspend fun CoShootRepository.loadPendingSlots(
    requestScope: LifeCapsuleRequestScope,
): List<CoShootSlotState> {
    return readPendingCoShootSlotStates(requestScope)
}
