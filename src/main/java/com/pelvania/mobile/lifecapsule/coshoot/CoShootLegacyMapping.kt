/*
 * Converts co-shoot slot states and scopes into the life capsule's clip and cache-scope types. The
 * clip mapping fills every field from the slot, choosing the member label and tone by owner. The
 * scope mapping returns null for an invalid scope, and also for a couple scope that lacks a
 * relationship space or a lifecycle epoch.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.LifeCapsuleCacheScope
import com.pelvania.mobile.lifecapsule.LifeCapsuleClip
import com.pelvania.mobile.records.LifeCapsuleScopeKind
import com.pelvania.mobile.records.personalLifeCapsuleScopeId

fun CoShootSlotState.toLegacyLifeCapsuleClip(): LifeCapsuleClip {
    // Without a remote clip id, the key's stable id is used, so an unsynced local slot still gets
    // a clip id.
    val remoteId = remoteClipId ?: key.stableId
    // The hour is always shown as two digits, so hour 7 gives "07:00". Duration and caption pass
    // through the shared co-shoot normalizers, and the location label is always empty. SELF gets
    // tone rose and PARTNER gets violet.
    return LifeCapsuleClip(
        id = remoteId,
        memberId = remoteOwnerAccountId?.trim().orEmpty(),
        memberName = if (key.owner == CoShootOwner.SELF) "我" else "对方",
        postedAtLabel = "%02d:00".format(key.hour),
        slotHour = key.hour,
        capturedOnDate = key.date,
        durationSeconds = normalizeCoShootCaptureDurationSeconds(durationSeconds),
        caption = normalizeCoShootCaption(caption),
        locationLabel = "",
        tone = if (key.owner == CoShootOwner.SELF) "rose" else "violet",
        videoUriString = localUri,
        remoteClipId = remoteClipId,
        remoteMediaKey = remoteMediaKey,
        remoteOwnerAccountId = remoteOwnerAccountId,
        remoteSignedUrl = signedUrl,
    )
}

fun CoShootScope.toLifeCapsuleCacheScopeOrNull(): LifeCapsuleCacheScope? {
    if (!isValid()) return null
    return when (participantMode) {
        // Single mode derives spaceId from the account and leaves the epoch empty.
        CoShootParticipantMode.SINGLE -> LifeCapsuleCacheScope(
            accountId = accountId.trim(),
            spaceId = personalLifeCapsuleScopeId(accountId),
            lifecycleEpoch = "",
            scopeKind = LifeCapsuleScopeKind.PERSONAL,
        )

        CoShootParticipantMode.COUPLE -> {
            val space = relationshipSpaceId?.trim().orEmpty()
            val epoch = relationshipLifecycleEpoch?.trim().orEmpty()
            // A value that is blank after trimming counts as missing, so the result is null rather
            // than a partial relationship scope.
            if (space.isEmpty() || epoch.isEmpty()) return null
            // A blank capability snapshot id becomes null instead of an empty string.
            LifeCapsuleCacheScope(
                accountId = accountId.trim(),
                spaceId = space,
                lifecycleEpoch = epoch,
                capabilitySnapshotId = relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() },
                scopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
            )
        }
    }
}
