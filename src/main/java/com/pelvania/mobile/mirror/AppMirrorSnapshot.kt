/*
 * Holds a mirrored copy of account and relationship state and works out from it whether a
 * relationship space is currently usable. activeRelationshipSpaceIdOrNull is the single gate: the
 * couple variant and both header builders call it, so they agree on when a space counts as active.
 * requireRelationshipAuthorityHeaders turns a missing or mismatched space into an
 * IllegalArgumentException. The agent pet helpers tie a pet id to the space it was recorded for
 * and drop the id once the active space differs.
 */
package com.pelvania.mobile.mirror

import com.pelvania.mobile.auth.isNativeRelationshipActiveSpaceType
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch

/**
 * With every default in place, the snapshot has no persisted state: strings are empty or null, the
 * flag is false and both sync times are zero.
 */
data class AppMirrorSnapshot(
    val accountId: String = "",
    val relationshipBound: Boolean = false,
    val activeSpaceId: String? = null,
    val activeSpaceType: String? = null,
    val relationshipBoundAt: String? = null,
    val counterpartAccountId: String? = null,
    val counterpartDisplayName: String? = null,
    val counterpartRemark: String? = null,
    val counterpartAvatarUrl: String? = null,
    val counterpartGender: String? = null,
    val relationshipType: String? = null,
    val relationshipLabel: String? = null,
    val relationshipMode: String? = null,
    val relationshipLifecycleEpoch: String? = null,
    val relationshipCapabilitySnapshotId: String? = null,
    val relationshipPetId: String? = null,
    val privatePetId: String? = null,
    val endedRelationshipSpaceId: String? = null,
    val endedRelationshipEpoch: String? = null,
    val endedRelationshipAt: String? = null,
    val relationshipPendingJson: String? = null,
    val chatSyncedAtEpochMs: Long = 0L,
    val homeSyncedAtEpochMs: Long = 0L,
    val agentPetId: String? = null,
    val agentPetIdActiveSpaceId: String? = null,
) {
    /**
     * accountId is deliberately left out, so a snapshot holding only an account id still reports
     * false. Blank strings count as absent, and sync times count only above zero.
     */
    val hasPersistedState: Boolean
        get() =
            relationshipBound ||
                !activeSpaceId.isNullOrBlank() ||
                !activeSpaceType.isNullOrBlank() ||
                !relationshipBoundAt.isNullOrBlank() ||
                !counterpartAccountId.isNullOrBlank() ||
                !counterpartDisplayName.isNullOrBlank() ||
                !counterpartRemark.isNullOrBlank() ||
                !counterpartAvatarUrl.isNullOrBlank() ||
                !counterpartGender.isNullOrBlank() ||
                !relationshipType.isNullOrBlank() ||
                !relationshipLabel.isNullOrBlank() ||
                !relationshipMode.isNullOrBlank() ||
                !relationshipLifecycleEpoch.isNullOrBlank() ||
                !relationshipCapabilitySnapshotId.isNullOrBlank() ||
                !relationshipPetId.isNullOrBlank() ||
                !privatePetId.isNullOrBlank() ||
                !endedRelationshipSpaceId.isNullOrBlank() ||
                !endedRelationshipEpoch.isNullOrBlank() ||
                !endedRelationshipAt.isNullOrBlank() ||
                !relationshipPendingJson.isNullOrBlank() ||
                !agentPetId.isNullOrBlank() ||
                !agentPetIdActiveSpaceId.isNullOrBlank() ||
                chatSyncedAtEpochMs > 0L ||
                homeSyncedAtEpochMs > 0L

    /**
     * Every gate must pass for the trimmed id to come back. For example, activeSpaceId " s1 " with
     * endedRelationshipSpaceId "s1" yields null, because the comparison uses trimmed values.
     */
    fun activeRelationshipSpaceIdOrNull(): String? {
        if (!relationshipBound) return null
        // The return inside ifBlank leaves the whole function, not just the lambda.
        val spaceId = activeSpaceId?.trim().orEmpty().ifBlank { return null }
        if (!isNativeRelationshipActiveSpaceType(activeSpaceType)) return null
        // A blank ended id becomes null, so it can never equal the non-blank spaceId.
        val endedSpaceId = endedRelationshipSpaceId?.trim().orEmpty().ifBlank { null }
        if (spaceId == endedSpaceId) return null
        // The mode check trims and lowercases, so " Relationship " is accepted.
        if (relationshipMode?.trim()?.lowercase() != "relationship") return null
        if (normalizeRelationshipLifecycleEpoch(relationshipLifecycleEpoch) == null) return null
        return spaceId
    }

    /**
     * The relationship type must be "couple" after trimming and lowercasing, e.g. " Couple ", and
     * then every active-space gate still applies.
     */
    fun activeCoupleRelationshipSpaceIdOrNull(): String? {
        if (relationshipType?.trim()?.lowercase() != "couple") return null
        return activeRelationshipSpaceIdOrNull()
    }

    fun relationshipAuthorityHeaders(): Map<String, String> {
        val spaceId = activeRelationshipSpaceIdOrNull() ?: return emptyMap()
        // The header carries the normalized epoch rather than the raw stored string.
        val epoch = normalizeRelationshipLifecycleEpoch(relationshipLifecycleEpoch) ?: return emptyMap()
        return buildMap {
            put("x-pelvania-relationship-space-id", spaceId)
            put("x-pelvania-relationship-lifecycle-epoch", epoch)
            // The capability snapshot header is optional and is added only when the trimmed id is
            // non-empty.
            relationshipCapabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                put("x-pelvania-relationship-capability-snapshot-id", it)
            }
        }
    }

    fun requireRelationshipAuthorityHeaders(expectedSpaceId: String? = null): Map<String, String> {
        val headers = relationshipAuthorityHeaders()
        // An empty map from relationshipAuthorityHeaders fails here with IllegalArgumentException
        // carrying the message below.
        require(headers.containsKey("x-pelvania-relationship-space-id") && headers.containsKey("x-pelvania-relationship-lifecycle-epoch")) {
            "当前关系生命周期授权不可用，关系请求已安全停止。"
        }
        // A null or blank expectedSpaceId means any active space is accepted.
        val expected = expectedSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        require(expected == null || headers["x-pelvania-relationship-space-id"] == expected) {
            "当前关系空间已切换，关系请求已安全停止。"
        }
        return headers
    }

    /**
     * Returns the agent pet id only when it was recorded for the current active space;
     * ids left over from another space are refused.
     */
    fun agentPetIdForActiveSpace(): String? {
        // Both ids are trimmed before the comparison, so " s1" recorded against an active "s1"
        // still matches.
        val activeSpace = activeSpaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val ownerSpace = agentPetIdActiveSpaceId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (ownerSpace != activeSpace) return null
        return agentPetId?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * In both branches the returned copy stores activeSpaceId trimmed, with a blank value turned
     * into null.
     */
    fun withoutStaleAgentPetId(): AppMirrorSnapshot {
        val activeSpace = activeSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val ownerSpace = agentPetIdActiveSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val petId = agentPetId?.trim()?.takeIf { it.isNotEmpty() }
        // Keeps the agent pet id only when it belongs to the normalized active space.
        return if (activeSpace == null || ownerSpace != activeSpace || petId == null) {
            copy(
                activeSpaceId = activeSpace,
                agentPetId = null,
                agentPetIdActiveSpaceId = null,
            )
        } else {
            // The kept pet id and owner space are stored in their trimmed form.
            copy(
                activeSpaceId = activeSpace,
                agentPetId = petId,
                agentPetIdActiveSpaceId = ownerSpace,
            )
        }
    }
}
