/*
 * Builds a mapper from remote clips to co-shoot slot states, bound to one scope so that every
 * conversion uses that scope's account id.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LifeCapsuleClip

private class CoShootRemoteClipToSlotState(
    private val scope: CoShootScope,
) : (LifeCapsuleClip) -> CoShootSlotState? {
    override fun invoke(clip: LifeCapsuleClip): CoShootSlotState? {
        return clip.toCoShootSlotState(scope.accountId)
    }
}

internal fun CoShootScope.remoteSlotsMapper(): (LifeCapsuleClip) -> CoShootSlotState? = CoShootRemoteClipToSlotState(this)
