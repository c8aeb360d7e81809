package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.isNativeRelationshipActiveSpaceType
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.mirror.AppMirrorSnapshot

/**
 * Every update reads the whole snapshot through mirrorReader and writes one full copy through
 * mirrorSaver.
 */
class RelationshipBindingRepository(
    private val mirrorReader: () -> AppMirrorSnapshot,
    private val mirrorSaver: (AppMirrorSnapshot) -> Unit,
) {
    // Merges relationship and counterpart fields into the current mirror snapshot and saves it.
    private fun updateMirror(
        isBound: Boolean,
        spaceId: String?,
        spaceType: String?,
        boundAt: String?,
        relationshipType: String?,
        relationshipLabel: String?,
        relationshipMode: String?,
        relationshipEpoch: String?,
        relationshipCapabilitySnapshotId: String?,
        relationshipPetId: String?,
        privatePetId: String?,
        endedRelationshipSpaceId: String?,
        endedRelationshipEpoch: String?,
        endedRelationshipAt: String?,
        counterpartMirror: RelationshipCounterpartMirror?,
        counterpartMode: CounterpartUpdateMode,
    ) {
        // Every fallback below comes from this single read, so all stored values are taken from
        // the same snapshot.
        val currentMirror = mirrorReader()
        val requestedSpaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() }
        val currentEndedSpaceId = currentMirror.endedRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedEndedSpaceId = endedRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
            ?: currentEndedSpaceId.takeIf { requestedSpaceId == null || requestedSpaceId == it }
        // An ended space is only kept while the requested space is absent or matches the stored ended space.
        val effectiveEndedSpaceId = normalizedEndedSpaceId?.takeIf {
            // For example, with stored ended space "A", a request for space "B" drops the ended
            // fields, even if "B" is passed in as the ended space.
            requestedSpaceId == null || requestedSpaceId == currentEndedSpaceId
        }
        val normalizedEndedEpoch = effectiveEndedSpaceId?.let {
            // A stored epoch is reused only for the same stored ended space, so it never moves to
            // a different ended space.
            normalizeRelationshipLifecycleEpoch(endedRelationshipEpoch)
                ?: currentMirror.endedRelationshipEpoch
                    ?.takeIf { effectiveEndedSpaceId == currentEndedSpaceId }
                    ?.let(::normalizeRelationshipLifecycleEpoch)
        }
        val normalizedEndedAt = effectiveEndedSpaceId?.let {
            endedRelationshipAt
                ?.trim()
                ?.takeIf { value -> value.isNotEmpty() }
                ?: currentMirror.endedRelationshipAt?.trim()?.takeIf { value -> value.isNotEmpty() }
        }
        // This is false when no space is requested. It decides whether the stored mode,
        // relationship pet and private pet carry over.
        val requestedSpaceMatchesMirror = requestedSpaceId?.let { it == currentMirror.activeSpaceId?.trim() } == true
        // Matching ignores case. Any value other than "single" or "relationship" counts as not
        // provided.
        val providedRelationshipMode = relationshipMode
            ?.trim()
            ?.lowercase()
            ?.takeIf { it == "single" || it == "relationship" }
        val relationshipMode = providedRelationshipMode
            ?: currentMirror.relationshipMode?.trim()?.lowercase()
        // Bound always counts as single mode here, so the capability snapshot and private pet
        // survive both while bound and in unbound "single" mode.
        val isSingleMode = isBound || relationshipMode == "single"
        val currentCounterpartAccountId = currentMirror.counterpartAccountId?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartDisplayName = currentMirror.counterpartDisplayName?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartRemark = currentMirror.counterpartRemark?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartAvatarUrl = currentMirror.counterpartAvatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        val currentCounterpartGender = currentMirror.counterpartGender?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartAccountId = counterpartMirror?.accountId?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartDisplayName = counterpartMirror?.displayName?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartAvatarUrl = counterpartMirror?.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        val incomingCounterpartGender = counterpartMirror?.gender?.trim()?.takeIf { it.isNotEmpty() }
        // Both ids must be non-empty. Without a matching account, no stored profile field carries
        // over to the incoming counterpart.
        val sameCounterparty = currentCounterpartAccountId != null &&
            incomingCounterpartAccountId != null &&
            currentCounterpartAccountId == incomingCounterpartAccountId
        val effectiveCounterpartDisplayName = incomingCounterpartDisplayName
            ?: currentCounterpartDisplayName.takeIf { sameCounterparty }
        val effectiveCounterpartAvatarUrl = incomingCounterpartAvatarUrl
            ?: currentCounterpartAvatarUrl.takeIf { sameCounterparty }
        val effectiveCounterpartGender = incomingCounterpartGender
            ?: currentCounterpartGender.takeIf { sameCounterparty }
        // PRESERVE ignores incoming data. REPLACE takes incoming fields and fills blanks from
        // stored ones only for the same account. CLEAR drops them all.
        val resolvedCounterpartAccountId = when (counterpartMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartAccountId
            CounterpartUpdateMode.REPLACE -> incomingCounterpartAccountId
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartDisplayName = when (counterpartMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartDisplayName
            CounterpartUpdateMode.REPLACE -> effectiveCounterpartDisplayName
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartRemark = when (counterpartMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartRemark
            // The remark is never taken from incoming data. It survives REPLACE only for the same
            // account.
            CounterpartUpdateMode.REPLACE -> currentCounterpartRemark.takeIf { sameCounterparty }
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartAvatarUrl = when (counterpartMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartAvatarUrl
            CounterpartUpdateMode.REPLACE -> effectiveCounterpartAvatarUrl
            CounterpartUpdateMode.CLEAR -> null
        }
        val resolvedCounterpartGender = when (counterpartMode) {
            CounterpartUpdateMode.PRESERVE -> currentCounterpartGender
            CounterpartUpdateMode.REPLACE -> effectiveCounterpartGender
            CounterpartUpdateMode.CLEAR -> null
        }
        val boundAtProvided = boundAt?.trim()?.takeIf { value -> value.isNotEmpty() }
        // A stored bound time is kept only while bound, but an explicitly passed boundAt is
        // written even when unbound.
        val currentBoundAt = currentMirror.relationshipBoundAt?.trim()?.takeIf { isBound && it.isNotEmpty() }
        val effectiveBoundAt = boundAtProvided ?: currentBoundAt

        // activeSpaceId is always overwritten, so a null request clears it. Type, label, epoch and
        // space type are cleared when unbound. An incoming "single" mode is kept even when
        // unbound. A stored mode is reused only if it is "relationship", bound, and the same
        // space.
        mirrorSaver(
            currentMirror.copy(
                scopedAccountId = scopedAccountId(currentMirror),
                isBound = isBound,
                activeSpaceId = requestedSpaceId,
                activeSpaceType = spaceType?.trim()?.takeIf { isBound && isNativeRelationshipActiveSpaceType(it) },
                relationshipBoundAt = effectiveBoundAt,
                counterpartAccountId = resolvedCounterpartAccountId,
                counterpartDisplayName = resolvedCounterpartDisplayName,
                counterpartRemark = resolvedCounterpartRemark,
                counterpartAvatarUrl = resolvedCounterpartAvatarUrl,
                counterpartGender = resolvedCounterpartGender,
                relationshipType = relationshipType
                    ?.trim()
                    ?.takeIf { isBound && it.isNotEmpty() },
                relationshipLabel = relationshipBindingDisplayLabel(
                    relationshipType,
                    relationshipLabel,
                )?.takeIf { isBound },
                relationshipMode = providedRelationshipMode
                    ?.takeIf { it == "single" || isBound }
                    ?: currentMirror.relationshipMode
                        ?.trim()
                        ?.lowercase()
                        ?.takeIf { it == "relationship" && isBound && requestedSpaceMatchesMirror },
                relationshipEpoch = relationshipEpoch
                    ?.trim()
                    ?.takeIf { isBound && it.isNotEmpty() },
                relationshipCapabilitySnapshotId = relationshipCapabilitySnapshotId
                    ?.trim()
                    ?.takeIf { isSingleMode && it.isNotEmpty() },
                relationshipPetId = relationshipPetId
                    ?.trim()
                    ?.takeIf { isBound && it.isNotEmpty() }
                    ?: currentMirror.relationshipPetId
                        ?.trim()
                        ?.takeIf { isBound && requestedSpaceMatchesMirror },
                privatePetId = privatePetId
                    ?.trim()
                    ?.takeIf { isSingleMode && it.isNotEmpty() }
                    ?: currentMirror.privatePetId
                        ?.trim()
                        ?.takeIf { isSingleMode && requestedSpaceMatchesMirror },
                endedRelationshipSpaceId = effectiveEndedSpaceId,
                endedRelationshipEpoch = normalizedEndedEpoch,
                endedRelationshipAt = normalizedEndedAt,
            )
        )
    }
}
