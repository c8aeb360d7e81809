package com.pelvania.mobile.lifecapsule

import android.content.Context
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.records.LifeCapsuleRequestScope
import com.pelvania.mobile.records.LifeCapsuleScopeKind
import com.pelvania.mobile.records.LifeFeaturesTransportRepository
import com.pelvania.mobile.records.personalLifeCapsuleScopeId
import java.time.LocalDate
import org.json.JSONObject

private const val LIFE_CAPSULE_CACHE_PREFERENCES_NAME = "setlog_replica_cache"

/**
 * Ascending by revision, then by update time, creation time and id, so equal revisions still sort
 * in a stable order and the last one is the newest.
 */
private val lifeCapsuleLibraryDocumentAscendingComparator = compareBy<LifeCapsuleLibraryDocument>(
    { document -> document.revision },
    { document -> document.storageRecordUpdatedAt },
    { document -> document.storageRecordCreatedAt },
    { document -> document.storageRecordId },
)

private fun AppMirrorSnapshot.hasRelationshipScopeResidue(): Boolean {
    return relationshipBound ||
        !activeSpaceId.isNullOrBlank() ||
        !activeSpaceType.isNullOrBlank() ||
        !relationshipBoundAt.isNullOrBlank() ||
        !counterpartAccountId.isNullOrBlank() ||
        !counterpartDisplayName.isNullOrBlank() ||
        !counterpartRemark.isNullOrBlank() ||
        !counterpartAvatarUrl.isNullOrBlank() ||
        !relationshipType.isNullOrBlank() ||
        !relationshipLabel.isNullOrBlank() ||
        relationshipMode?.trim()?.lowercase() == "relationship" ||
        !relationshipLifecycleEpoch.isNullOrBlank() ||
        !relationshipCapabilitySnapshotId.isNullOrBlank() ||
        !relationshipPetId.isNullOrBlank() ||
        !relationshipPendingJson.isNullOrBlank()
}

internal fun currentLifeCapsuleCacheScopeOrNull(
    transportRepository: LifeFeaturesTransportRepository,
    mirror: AppMirrorSnapshot,
): LifeCapsuleCacheScope? {
    // The mirror's account id is used only when the transport has none.
    val accountId = transportRepository.currentAccountId() ?: mirror.accountId
    val activeSpaceId = transportRepository.activeRelationshipSpaceIdOrNull()
    if (activeSpaceId != null) {
        return lifeCapsuleCacheScopeOrNull(
            accountId = accountId,
            spaceId = activeSpaceId,
            lifecycleEpoch = transportRepository.activeRelationshipLifecycleEpochOrNull(),
            capabilitySnapshotId = transportRepository.activeRelationshipCapabilitySnapshotIdOrNull(),
            scopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
        )
    }
    // The transport reports no active space, but the mirror still holds relationship fields, so
    // neither scope is trusted and cached data stays unused.
    if (mirror.hasRelationshipScopeResidue()) {
        return null
    }
    val normalizedAccountId = accountId.trim().takeIf { it.isNotEmpty() } ?: return null
    return lifeCapsuleCacheScopeOrNull(
        accountId = normalizedAccountId,
        spaceId = personalLifeCapsuleScopeId(normalizedAccountId),
        lifecycleEpoch = null,
        capabilitySnapshotId = null,
        scopeKind = LifeCapsuleScopeKind.PERSONAL,
    )
}

internal fun lifeCapsuleCacheScopeOrNull(
    accountId: String?,
    spaceId: String?,
    lifecycleEpoch: String?,
    capabilitySnapshotId: String? = null,
    scopeKind: LifeCapsuleScopeKind = LifeCapsuleScopeKind.RELATIONSHIP,
): LifeCapsuleCacheScope? {
    val normalizedAccountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val normalizedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The epoch becomes an empty string, never null, so a PERSONAL scope and a cached entry with a
    // missing epoch compare equal.
    val normalizedEpoch = lifecycleEpoch?.trim().orEmpty()
    val normalizedCapabilitySnapshotId = capabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }
    when (scopeKind) {
        LifeCapsuleScopeKind.PERSONAL -> {
            // A PERSONAL scope is valid only for the id derived from its own account, with no
            // epoch and no capability snapshot.
            if (normalizedSpaceId != personalLifeCapsuleScopeId(normalizedAccountId)) return null
            if (normalizedEpoch.isNotEmpty() || normalizedCapabilitySnapshotId != null) return null
        }
        LifeCapsuleScopeKind.RELATIONSHIP -> {
            // A RELATIONSHIP scope always needs a non-blank epoch. Entries without one never
            // match.
            if (normalizedEpoch.isEmpty()) return null
        }
        else -> Unit
    }
    return LifeCapsuleCacheScope(
        accountId = normalizedAccountId,
        spaceId = normalizedSpaceId,
        lifecycleEpoch = normalizedEpoch,
        capabilitySnapshotId = normalizedCapabilitySnapshotId,
        scopeKind = scopeKind,
    )
}

internal fun LifeCapsuleCacheScope.toRequestScope(): LifeCapsuleRequestScope {
    return LifeCapsuleRequestScope(
        accountId = accountId,
        spaceId = spaceId,
        lifecycleEpoch = lifecycleEpoch,
        capabilitySnapshotId = capabilitySnapshotId,
        scopeKind = scopeKind,
    )
}

internal fun matchesLifeCapsuleCacheScope(
    cachedAccountId: String?,
    cachedSpaceId: String?,
    cachedLifecycleEpoch: String?,
    cachedCapabilitySnapshotId: String? = null,
    cachedScopeKind: String? = null,
    expectedScope: LifeCapsuleCacheScope,
): Boolean {
    val normalizedScopeKind = cachedScopeKind?.trim()?.takeIf { it.isNotEmpty() }
    val scopeKind = normalizedScopeKind
        ?.let { value ->
            LifeCapsuleScopeKind.entries.firstOrNull { kind -> kind.wireValue == value.lowercase() }
        }
        ?: LifeCapsuleScopeKind.RELATIONSHIP
    // A non-empty kind that matches no wire value falls back to RELATIONSHIP and is then rejected
    // here, so an unknown kind never matches. Only a missing or blank kind is read as
    // RELATIONSHIP.
    if (normalizedScopeKind != null && scopeKind.wireValue != normalizedScopeKind.lowercase()) return false
    return lifeCapsuleCacheScopeOrNull(
        accountId = cachedAccountId,
        spaceId = cachedSpaceId,
        lifecycleEpoch = cachedLifecycleEpoch,
        capabilitySnapshotId = cachedCapabilitySnapshotId,
        scopeKind = scopeKind,
    ) == expectedScope
}

internal fun selectMergedLifeCapsuleLibraryDocument(
    documents: List<LifeCapsuleLibraryDocument>,
): LifeCapsuleLibraryDocument? {
    if (documents.isEmpty()) return null
    val ordered = documents.sortedWith(lifeCapsuleLibraryDocumentAscendingComparator)
    val accepted = ordered.lastOrNull() ?: return null
    // The fold is seeded with the oldest document and runs oldest to newest. A single document
    // keeps its own state.
    val state = ordered.drop(1).fold(ordered.first().state) { left, right ->
        mergeLifeCapsuleLibraryState(left, right.state)
    }
    val detailSession = ordered.drop(1).fold(ordered.first().detailSession) { left, right ->
        mergeLifeCapsuleDetailSession(left, right.detailSession)
    }
    // The newest document supplies every field except the merged state and session. Tombstones are
    // applied after the whole merge, so a deletion recorded in any revision still removes the
    // item.
    return accepted.copy(
        state = applyLifeCapsuleDeletionTombstones(state),
        detailSession = detailSession,
    )
}

private fun com.pelvania.mobile.records.LifeCapsuleClip.toLifeCapsuleRemoteClip(
    videoUriString: String,
    durationSeconds: Int,
): LifeCapsuleClip {
    // An unparsable capsuleDate leaves capturedOnDate null instead of failing.
    val capturedDate = runCatching { LocalDate.parse(capsuleDate) }.getOrNull()
    return LifeCapsuleClip(
        id = id,
        ownerRole = "self",
        sourceSpaceId = "",
        sourceClipId = "",
        capturedOnDate = capturedDate,
        durationSeconds = normalizeLifeCapsuleDuration(durationSeconds),
        postedAtLabel = "",
        note = "",
        emotionTag = "rose",
        videoUri = videoUriString,
        remoteClipId = id,
        remoteMediaKey = mediaKey,
        remoteOwnerAccountId = ownerAccountId,
        remoteSignedUrl = signedUrl,
        remoteSignedUrlExpiresAt = expiresAt,
        slotHour = slotHour,
    )
}

private fun optNullableString(
    json: JSONObject?,
    key: String,
): String? {
    // A missing, null or blank value gives null.
    if (json == null || json.isNull(key)) return null
    return json.optString(key).trim().ifEmpty { null }
}

private fun optNullableInt(
    json: JSONObject,
    key: String,
): Int? {
    // isNull is also true for a missing key. A present value that is not a number reads as 0.
    return if (json.isNull(key)) null else json.optInt(key)
}

internal fun readCachedLifeCapsuleRemoteClips(context: Context): List<LifeCapsuleRemoteClipSnapshot> {
    val cached = runCatching {
        context.getSharedPreferences(LIFE_CAPSULE_CACHE_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString("today_remote_clips", null)
    }.getOrNull()
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return emptyList()

    // Malformed JSON or any other failure while reading yields an empty list instead of an
    // exception.
    return runCatching {
        val scope = currentLifeCapsuleCacheScopeOrNull(
            transportRepository = LifeFeaturesTransportRepository.fromContext(context),
            mirror = AppMirrorStore.fromContext(context).read(),
        ) ?: return@runCatching emptyList()
        val json = JSONObject(cached)
        // optString gives "" for a missing key, and the matcher treats that the same as absent.
        if (!matchesLifeCapsuleCacheScope(
                cachedAccountId = json.optString("accountId"),
                cachedSpaceId = json.optString("spaceId"),
                cachedLifecycleEpoch = json.optString("lifecycleEpoch"),
                cachedCapabilitySnapshotId = json.optString("capabilitySnapshotId"),
                cachedScopeKind = json.optString("scopeKind"),
                expectedScope = scope,
            )
        ) {
            return@runCatching emptyList()
        }
        val array = json.optJSONArray("clips") ?: return emptyList()
        buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val capsuleDate = optNullableString(item, "capsuleDate")
                    ?.let { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
                add(
                    LifeCapsuleRemoteClipSnapshot(
                        remoteClipId = optNullableString(item, "id"),
                        mediaKey = optNullableString(item, "mediaKey"),
                        ownerAccountId = optNullableString(item, "ownerAccountId"),
                        signedUrl = optNullableString(item, "signedUrl"),
                        expiresAt = optNullableString(item, "expiresAt"),
                        capsuleDate = capsuleDate,
                        slotHour = optNullableInt(item, "slotHour"),
                    ),
                )
            }
        }
    }.getOrElse { emptyList() }
}

internal fun findCachedLifeCapsuleRemoteClipSnapshot(
    clip: LifeCapsuleClip,
    cachedClips: List<LifeCapsuleRemoteClipSnapshot>,
): LifeCapsuleRemoteClipSnapshot? {
    // The lookup tries the remote clip id first, then the media key, then owner plus date plus
    // slot hour.
    clip.remoteClipId?.trim()?.takeIf { it.isNotEmpty() }?.let { remoteClipId ->
        cachedClips.firstOrNull { snapshot -> snapshot.remoteClipId == remoteClipId }?.let { return it }
    }

    clip.remoteMediaKey?.trim()?.takeIf { it.isNotEmpty() }?.let { remoteMediaKey ->
        cachedClips.firstOrNull { snapshot -> snapshot.mediaKey == remoteMediaKey }?.let { return it }
    }

    val ownerAccountId = clip.remoteOwnerAccountId?.trim()?.takeIf { it.isNotEmpty() }
    val capsuleDate = clip.capturedOnDate
    // When slotHour is unset, it is read from the "HH:mm" posted label, for example "09:30" gives
    // 9.
    val slotHour = clip.slotHour ?: clip.postedAtLabel.parseLifeCapsuleSlotHourLabel()
    // The fallback match needs all three keys. Without them, a loose match could pick another
    // clip's slot.
    if (ownerAccountId == null || capsuleDate == null || slotHour == null) {
        return null
    }

    return cachedClips.firstOrNull { snapshot ->
        snapshot.ownerAccountId == ownerAccountId &&
            snapshot.capsuleDate == capsuleDate &&
            snapshot.slotHour == slotHour
    }
}

internal fun enrichLifeCapsuleClipWithCachedRemoteMetadata(
    context: Context,
    clip: LifeCapsuleClip,
): LifeCapsuleClip? {
    val snapshot = findCachedLifeCapsuleRemoteClipSnapshot(
        clip = clip,
        cachedClips = readCachedLifeCapsuleRemoteClips(context),
    ) ?: return null
    // Identity fields already on the clip win. The signed URL and its expiry come from the cache
    // when it has them.
    return clip.copy(
        capturedOnDate = clip.capturedOnDate ?: snapshot.capsuleDate,
        remoteClipId = clip.remoteClipId ?: snapshot.remoteClipId,
        remoteMediaKey = clip.remoteMediaKey ?: snapshot.mediaKey,
        remoteOwnerAccountId = clip.remoteOwnerAccountId ?: snapshot.ownerAccountId,
        remoteSignedUrl = snapshot.signedUrl ?: clip.remoteSignedUrl,
        remoteSignedUrlExpiresAt = snapshot.expiresAt ?: clip.remoteSignedUrlExpiresAt,
        slotHour = clip.slotHour ?: snapshot.slotHour,
    )
}

// Reads the hour from an "HH:mm" label; anything outside 0..23 yields null.
private fun String.parseLifeCapsuleSlotHourLabel(): Int? {
    val parts = split(":")
    // "9:30" gives 9, while "24:00", "9" and "9:30:00" give null.
    if (parts.size != 2) return null
    return parts.firstOrNull()?.toIntOrNull()?.takeIf { it in 0..23 }
}
