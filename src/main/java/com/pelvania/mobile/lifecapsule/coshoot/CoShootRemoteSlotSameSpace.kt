/*
 * Builds a predicate that keeps only remote clips from the request scope's space.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LifeCapsuleClip
import com.pelvania.mobile.records.LifeCapsuleRequestScope

private class CoShootRemoteSlotSameSpace(
    private val requestScope: LifeCapsuleRequestScope,
) : (LifeCapsuleClip) -> Boolean {
    override fun invoke(clip: LifeCapsuleClip): Boolean {
        // Both ids are trimmed before they are compared, so " s1" matches "s1 ".
        return clip.spaceId.trim() == requestScope.spaceId.trim()
    }
}

internal fun LifeCapsuleRequestScope.remoteSlotsFilter(): (LifeCapsuleClip) -> Boolean = CoShootRemoteSlotSameSpace(this)
