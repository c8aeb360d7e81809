package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.LifeCapsuleCacheScope
import com.pelvania.mobile.lifecapsule.LifeCapsuleClip
import com.pelvania.mobile.records.LifeCapsuleScopeKind
import com.pelvania.mobile.records.personalLifeCapsuleScopeId

fun CoShootSlotState.toLegacyLifeCapsuleClip(): LifeCapsuleClip {
    // Unsynced slots have no remote clip id, so the slot key's stable id keeps the clip
    // identifiable.
    val remoteId = remoteClipId ?: key.stableId
    return LifeCapsuleClip(
        id = remoteId,
        accountId = remoteOwnerAccountId?.trim().orEmpty(),
        personName = if (key.owner == CoShootOwner.SELF) "我" else "对方",
        time = "%02d:00".format(key.hour),
        hour = key.hour,
        date = key.date,
        durationSeconds = durationSeconds.normalizeCoShootCaptureDurationSeconds(),
        caption = caption.normalizeCoShootCaption(),
        emotion = "",
        localTheme = if (key.owner == CoShootOwner.SELF) "rose" else "violet",
        coShootLocalUri = localUri,
        coShootRemoteClipId = remoteClipId,
        coShootRemoteMediaKey = remoteMediaKey,
        coShootRemoteOwnerAccountId = remoteOwnerAccountId,
        coShootSignedUrl = signedUrl,
    )
}

/**
 * Returns null when isValid() fails, or when a couple scope lacks a relationship space or
 * lifecycle epoch.
 */
fun CoShootScope.toLifeCapsuleCacheScopeOrNull(): LifeCapsuleCacheScope? {
    if (!isValid()) return null
    return when (participantMode) {
        // A personal scope has no lifecycle epoch, so it is left empty.
        CoShootParticipantMode.SINGLE -> LifeCapsuleCacheScope(
            accountId = accountId.trim(),
            scopeId = personalLifeCapsuleScopeId(accountId),
            lifecycleEpoch = "",
            kind = LifeCapsuleScopeKind.PERSONAL,
        )

        CoShootParticipantMode.COUPLE -> {
            val space = relationshipSpaceId?.trim().orEmpty()
            val epoch = relationshipLifecycleEpoch?.trim().orEmpty()
            // Whitespace-only values count as missing, because both were trimmed above.
            if (space.isEmpty() || epoch.isEmpty()) return null
            LifeCapsuleCacheScope(
                accountId = accountId.trim(),
                scopeId = space,
                lifecycleEpoch = epoch,
                capabilitySnapshotId = relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() },
                kind = LifeCapsuleScopeKind.RELATIONSHIP,
            )
        }
    }
}
