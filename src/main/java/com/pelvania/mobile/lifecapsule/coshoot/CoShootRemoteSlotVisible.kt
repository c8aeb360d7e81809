/*
 * Builds a predicate that decides which remote clips a scope's participant may see.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.records.LifeCapsuleClip

private class CoShootRemoteSlotVisible(
    private val scope: CoShootScope,
) : (LifeCapsuleClip) -> Boolean {
    override fun invoke(clip: LifeCapsuleClip): Boolean {
        // In COUPLE mode every clip passes; otherwise only clips whose trimmed owner account id
        // matches the scope's trimmed account id pass.
        return scope.participantMode == CoShootParticipantMode.COUPLE ||
            clip.ownerAccountId.trim() == scope.accountId.trim()
    }
}

internal fun CoShootScope.remoteSlotsOwnerFilter(): (LifeCapsuleClip) -> Boolean = CoShootRemoteSlotVisible(this)
