package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.NativeActiveSpaceSelection
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSpaceMember
import com.pelvania.mobile.auth.NativeRelationshipCapabilitySnapshot
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException

class RelationshipBindingRepository(
    private val mirrorReader: () -> AppMirrorSnapshot,
    private val mirrorSaver: (AppMirrorSnapshot) -> Unit,
    private val chatMirrorClearer: () -> Unit = {},
    private val homeMirrorClearer: () -> Unit = {},
    private val callStateClearer: () -> Unit = {},
    private val worldFeedMirrorClearer: (String) -> Unit = {},
    private val listSpaceMembersCall: suspend (
        session: NativeAuthSessionSnapshot,
        spaceId: String,
    ) -> List<NativeAuthSpaceMember>,
    private val endedRelationshipBoundaryResolver: suspend (
        session: NativeAuthSessionSnapshot,
        spaceId: String,
    ) -> RelationshipClosureIdentity?,
    private val unpairAttemptStore: RelationshipUnpairAttemptStore,
) {
    private suspend fun updateMirrorFromSelection(
        session: NativeAuthSessionSnapshot,
        selection: NativeActiveSpaceSelection,
        capabilities: NativeRelationshipCapabilitySnapshot? = null,
    ): RelationshipBindingMirrorState {
        val normalizedMode = capabilities?.mode?.trim()?.lowercase(Locale.ROOT)
        val responseSpaceId = capabilities?.activeRelationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }
        val responseCapabilitySnapshotId = capabilities?.capabilitySnapshotId?.trim()?.takeIf { it.isNotEmpty() }
        val responseRelationshipLifecycleEpoch = normalizeRelationshipLifecycleEpoch(
            capabilities?.relationshipLifecycleEpoch
        )
        // The space id counts only when the response has the expected schema version, relationship
        // mode, membership, a snapshot id and a normalizable lifecycle epoch; any missing piece
        // makes it null.
        val validRelationshipResponseSpaceId = responseSpaceId.takeIf {
            capabilities != null &&
                capabilities.schemaVersion == "relationship-capabilities.v1" &&
                normalizedMode == "relationship" &&
                capabilities.relationshipMembership &&
                responseCapabilitySnapshotId != null &&
                responseRelationshipLifecycleEpoch != null
        }
        // The epoch is stored only alongside an accepted relationship space id.
        val validRelationshipLifecycleEpoch = responseRelationshipLifecycleEpoch.takeIf {
            validRelationshipResponseSpaceId != null
        }
        // Any reported mode other than a valid relationship or "single" is stored as null.
        val nextMode = validRelationshipResponseSpaceId?.let { "relationship" } ?: normalizedMode?.takeIf { it == "single" }
        val currentMirror = mirrorReader()
        val endedRelationshipSpaceId = currentMirror.endedRelationshipSpaceId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // A relationship space that has already ended is never adopted again as the active one.
        val nextSpaceId = validRelationshipResponseSpaceId.takeUnless { it == endedRelationshipSpaceId }
        // The plain active space id stands in only while the mirror is still bound, so an unbound
        // personal space never triggers the closure check.
        val boundaryActiveRelationshipSpaceId = currentMirror.activeRelationshipSpaceIdOrNull()
            ?: currentMirror.activeSpaceId?.trim()?.takeIf {
                currentMirror.relationshipBound && it.isNotEmpty()
            }
        if (currentMirror.relationshipBound &&
            boundaryActiveRelationshipSpaceId != null &&
            nextSpaceId == null
        ) {
            // The mirror is still bound but the server no longer reports a relationship space:
            // ask whether the previous relationship has ended.
            val closureIdentity = try {
                endedRelationshipBoundaryResolver(session, boundaryActiveRelationshipSpaceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (closureIdentity == null ||
                closureIdentity.relationshipSpaceId.trim() != boundaryActiveRelationshipSpaceId
            ) {
                // An unconfirmed closure returns the current state without writing, so the
                // binding, pending invitation and feature mirrors all stay as they are.
                return mirrorState()
            }
            val currentLifecycleEpoch = normalizeRelationshipLifecycleEpoch(currentMirror.relationshipLifecycleEpoch)
            // The closure's own epoch wins but must normalize, or no boundary is recorded;
            // otherwise the mirror's epoch is borrowed; otherwise only a personal-space switch
            // qualifies.
            val boundaryIdentity = when {
                closureIdentity.relationshipLifecycleEpoch != null ->
                    closureIdentity.takeIf { normalizeRelationshipLifecycleEpoch(it.relationshipLifecycleEpoch) != null }
                currentLifecycleEpoch != null ->
                    closureIdentity.copy(relationshipLifecycleEpoch = currentLifecycleEpoch)
                // Without any lifecycle epoch, only a switch into a personal space may close the relationship.
                normalizedMode == "single" &&
                    selection.activeSpaceId?.trim()?.isNotEmpty() == true &&
                    selection.activeSpaceType?.trim()?.equals("personal", ignoreCase = true) == true ->
                    closureIdentity
                else -> null
            } ?: return mirrorState()
            // The flag is true when no epoch could be found, which happens only in the
            // personal-switch case.
            return try {
                recordEndedRelationshipBoundary(
                    boundaryIdentity,
                    boundaryIdentity.relationshipLifecycleEpoch == null,
                )
            } catch (e: IllegalArgumentException) {
                // An IllegalArgumentException from recording leaves the mirror unchanged.
                mirrorState()
            }
        }
        // Leaving or switching away from a relationship space drops that space's world feed
        // mirror.
        if (boundaryActiveRelationshipSpaceId != null && boundaryActiveRelationshipSpaceId != nextSpaceId) {
            worldFeedMirrorClearer(boundaryActiveRelationshipSpaceId)
        }
        val counterpartUpdate = if (nextSpaceId == null) {
            CounterpartMirrorUpdate(CounterpartUpdateMode.CLEAR)
        } else {
            try {
                loadCounterpartMirrorUpdate(session, nextSpaceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed member lookup keeps the counterpart that is already mirrored.
                CounterpartMirrorUpdate(CounterpartUpdateMode.PRESERVE)
            }
        }
        val nextActiveSpaceType =
            if (normalizedMode == "relationship" && nextSpaceId != null) "relationship" else selection.activeSpaceType
        // A switch time is kept only while a relationship space stays active.
        val nextSwitchedAt = selection.switchedAt?.trim()?.takeIf { nextSpaceId != null && it.isNotEmpty() }
        val nextPetIds = selection.relationshipLifecycle
        updateMirror(
            nextSpaceId != null,
            nextSpaceId,
            nextActiveSpaceType,
            nextSwitchedAt,
            selection.relationshipType,
            selection.relationshipLabel,
            nextMode,
            validRelationshipLifecycleEpoch,
            responseCapabilitySnapshotId,
            nextPetIds?.relationPetId ?: capabilities?.relationshipPetId,
            nextPetIds?.privatePetId ?: capabilities?.privatePetId,
            counterpart = counterpartUpdate.counterpart,
            counterpartUpdateMode = counterpartUpdate.mode,
        )
        // Reaching this point settles the binding, so any stored pending invitation is discarded.
        clearPendingInvitation()
        // Chat, home and call mirrors are cleared only when no relationship space remains.
        if (nextSpaceId == null) {
            clearBoundFeatureMirrors()
        }
        return mirrorState()
    }

    private suspend fun loadCounterpartMirrorUpdate(
        session: NativeAuthSessionSnapshot,
        activeSpaceId: String,
    ): CounterpartMirrorUpdate {
        val members = listSpaceMembersCall(session, activeSpaceId)
        val counterpart = resolveCounterpartMirror(session, members)
        return if (counterpart == null) {
            CounterpartMirrorUpdate(CounterpartUpdateMode.CLEAR)
        } else {
            CounterpartMirrorUpdate(CounterpartUpdateMode.REPLACE, counterpart)
        }
    }

    private fun resolveCounterpartMirror(
        session: NativeAuthSessionSnapshot,
        members: List<NativeAuthSpaceMember>,
    ): RelationshipCounterpartMirror? {
        val currentAccountId = session.accountId.trim()
        // Prefer an active member other than the signed-in account, then any other member.
        val counterpart = members.firstOrNull {
            it.accountId.trim().isNotEmpty() &&
                it.accountId.trim() != currentAccountId &&
                it.membershipStatus.equals("active", ignoreCase = true)
        } ?: members.firstOrNull {
            it.accountId.trim().isNotEmpty() && it.accountId.trim() != currentAccountId
        } ?: return null
        return RelationshipCounterpartMirror(
            counterpart.accountId,
            counterpart.displayName,
            counterpart.avatarUrl,
            counterpart.gender,
        )
    }

    private fun savePendingInvitation(invitation: RelationshipBindingPendingInvitation) {
        val currentMirror = mirrorReader()
        mirrorSaver(
            currentMirror.copy(
                accountId = scopedAccountId(currentMirror),
                relationshipPendingJson = PendingInvitationSerializer.toJson(invitation),
            ),
        )
    }

    private fun clearPendingInvitation() {
        val currentMirror = mirrorReader()
        // Nothing is saved when there is no invitation, which avoids a needless write.
        if (currentMirror.relationshipPendingJson == null) {
            return
        }
        mirrorSaver(
            currentMirror.copy(
                accountId = scopedAccountId(currentMirror),
                relationshipPendingJson = null,
            ),
        )
    }

    private fun clearBoundFeatureMirrors() {
        chatMirrorClearer()
        homeMirrorClearer()
        callStateClearer()
    }

    private fun clearUnpairAttemptIfMatching(
        accountId: String,
        relationshipSpaceId: String,
        relationshipLifecycleEpoch: String,
    ) {
        // Only an attempt for the same space and epoch is cleared, and its own idempotency key is
        // passed to the store.
        val existing = unpairAttemptStore.read(accountId) ?: return
        if (
            existing.relationshipSpaceId == relationshipSpaceId &&
            existing.relationshipLifecycleEpoch == relationshipLifecycleEpoch
        ) {
            unpairAttemptStore.clear(accountId, existing.idempotencyKey)
        }
    }

    // For example, "unpair" yields "unpair-" followed by a random UUID, so each call gives a new
    // key.
    private fun createIdempotencyKey(prefix: String): String = "$prefix-${UUID.randomUUID()}"
}
