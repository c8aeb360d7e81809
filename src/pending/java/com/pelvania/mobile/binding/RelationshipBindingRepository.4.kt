package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.NativeActiveSpaceSelection
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSpace
import com.pelvania.mobile.auth.NativeRelationshipCapabilitySnapshot
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import java.net.HttpURLConnection
import java.time.Instant

class RelationshipBindingRepository private constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val mirrorSaver: (AppMirrorSnapshot) -> Unit,
    private val worldFeedMirrorClearer: (String) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val refreshServerMirrorCall: suspend (NativeAuthSessionSnapshot) -> NativeActiveSpaceSelection,
    private val loadCurrentCapabilitiesCall: suspend (NativeAuthSessionSnapshot) -> NativeRelationshipCapabilitySnapshot?,
    private val loadCurrentSpaceCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSpace?,
) {

    /**
     * Held in memory only and handed out once by consumeLastResolvedTerminalInvitation.
     */
    private var lastResolvedTerminalInvitation: RelationshipBindingPendingInvitation? = null

    fun mirrorState(): RelationshipBindingMirrorState {
        val mirror = readScopedMirror()
        val pendingInvitation = mirror.relationshipPendingJson
            ?.let(PendingInvitationSerializer::fromJson)
        val hasActiveSpace = mirror.activeRelationshipSpaceIdOrNull() != null
        // Mode is trimmed and lower-cased. "single" is always kept, "relationship" only with an
        // active space, and anything else becomes null. For example, " Relationship " with no
        // active space yields null.
        val sanitizedRelationshipMode = mirror.relationshipMode
            ?.trim()
            ?.lowercase()
            ?.takeIf { it == "single" || (it == "relationship" && hasActiveSpace) }
        // A blank capability id becomes null. It is kept only in single mode or while a space is
        // active.
        val sanitizedRelationshipCapabilityId = mirror.relationshipCapabilitySnapshotId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { sanitizedRelationshipMode == "single" || hasActiveSpace }
        // Relationship-bound fields are only exposed while a relationship space is active.
        return RelationshipBindingMirrorState(
            hasActiveSpace = hasActiveSpace,
            activeRelationshipSpaceId = mirror.activeRelationshipSpaceIdOrNull(),
            activeSpaceType = if (hasActiveSpace) mirror.activeSpaceType else null,
            relationshipBoundAt = if (hasActiveSpace) mirror.relationshipBoundAt else null,
            counterpartAccountId = if (hasActiveSpace) mirror.counterpartAccountId else null,
            counterpartDisplayName = if (hasActiveSpace) mirror.counterpartDisplayName else null,
            counterpartRemark = if (hasActiveSpace) mirror.counterpartRemark else null,
            counterpartAvatarUrl = if (hasActiveSpace) mirror.counterpartAvatarUrl else null,
            counterpartGender = if (hasActiveSpace) mirror.counterpartGender else null,
            relationshipType = if (hasActiveSpace) mirror.relationshipType else null,
            relationshipLabel = if (hasActiveSpace) mirror.relationshipLabel else null,
            relationshipMode = sanitizedRelationshipMode,
            relationshipLifecycleEpoch = if (hasActiveSpace) mirror.relationshipLifecycleEpoch else null,
            relationshipCapabilitySnapshotId = sanitizedRelationshipCapabilityId,
            relationshipPetId = if (hasActiveSpace) mirror.relationshipPetId else null,
            privatePetId = if (sanitizedRelationshipMode == "single" || hasActiveSpace) {
                // The private pet id shows in single mode or with an active space. A null mode
                // with no space hides it.
                mirror.privatePetId
            } else {
                null
            },
            endedRelationshipSpaceId = mirror.endedRelationshipSpaceId,
            endedRelationshipEpoch = mirror.endedRelationshipEpoch,
            endedRelationshipAt = mirror.endedRelationshipAt,
            bindingSetupId = pendingInvitation?.bindingSetupId,
            bindingSetupStatus = pendingInvitation?.bindingSetupStatus,
        )
    }

    fun recordEndedRelationshipBoundary(
        closureIdentity: RelationshipClosureIdentity,
        allowMissingLifecycleEpoch: Boolean = false,
    ): RelationshipBindingMirrorState {
        // Trimmed before validation, so a whitespace-only id fails the require.
        val relationshipSpaceId = closureIdentity.relationshipSpaceId.trim()
        val endedAt = closureIdentity.endedAt.trim()
        require(relationshipSpaceId.isNotEmpty()) { "ended relationship space is required" }
        // The ended-at value must parse as an ISO-8601 instant, so a blank or local-time string is
        // rejected before the mirror changes.
        require(runCatching { Instant.parse(endedAt) }.isSuccess) {
            "ended relationship boundary must contain a valid server timestamp"
        }
        val current = readScopedMirror()
        val currentBoundSpaceId = current.activeRelationshipSpaceIdOrNull()
        val currentLifecycleEpoch = normalizeRelationshipLifecycleEpoch(current.relationshipLifecycleEpoch)
        val incomingLifecycleEpoch = normalizeRelationshipLifecycleEpoch(closureIdentity.relationshipLifecycleEpoch)
        // A bound mirror must belong to the closing space. With no bound space, any space id is
        // accepted and recorded as ended.
        require(currentBoundSpaceId == null || currentBoundSpaceId == relationshipSpaceId) {
            "ended relationship boundary does not match the current relationship scope"
        }
        if (currentBoundSpaceId != null) {
            when {
                // Both epochs known: they must be equal. Both missing: accepted only when the
                // caller opts in. Exactly one missing always throws.
                currentLifecycleEpoch != null && incomingLifecycleEpoch != null ->
                    require(currentLifecycleEpoch == incomingLifecycleEpoch) {
                        "ended relationship boundary does not match the current relationship lifecycle"
                    }
                allowMissingLifecycleEpoch && currentLifecycleEpoch == null && incomingLifecycleEpoch == null -> Unit
                else -> throw IllegalArgumentException("ended relationship boundary requires an authoritative relationship lifecycle")
            }
        }
        // The incoming epoch wins; the stored one fills in only when the closure carries none.
        val recordedLifecycleEpoch = incomingLifecycleEpoch ?: currentLifecycleEpoch
        // The mirror drops to single mode but keeps the private pet id, clears the counterpart,
        // and records the ended boundary that mirrorState exposes.
        updateMirror(
            bindingActive = false,
            activeSpaceId = null,
            relationshipMode = "single",
            relationshipCapabilitySnapshotId = null,
            privatePetId = current.privatePetId,
            endedRelationshipSpaceId = relationshipSpaceId,
            endedRelationshipEpoch = recordedLifecycleEpoch,
            endedRelationshipAt = endedAt,
            counterpartUpdateMode = CounterpartUpdateMode.CLEAR,
        )
        // These clears run only after the mirror is saved, so an exception above leaves every
        // local mirror untouched.
        clearPendingInvitation()
        clearBoundFeatureMirrors()
        worldFeedMirrorClearer(relationshipSpaceId)
        // The unpair-attempt record is cleared only when the session has a non-blank account id.
        currentSessionReader()?.accountId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { accountId ->
                clearUnpairAttemptIfMatching(accountId, relationshipSpaceId, recordedLifecycleEpoch)
            }
        return mirrorState()
    }

    fun updateCounterpartyRemark(remark: String?) {
        val current = readScopedMirror()
        mirrorSaver(
            current.copy(
                accountId = scopedAccountId(current),
                counterpartRemark = remark?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
    }

    fun pendingInvitation(): RelationshipBindingPendingInvitation? {
        return readScopedMirror().relationshipPendingJson
            ?.let(PendingInvitationSerializer::fromJson)
    }

    /**
     * One-shot read: the field is reset, so a second call returns null until it is set again.
     */
    fun consumeLastResolvedTerminalInvitation(): RelationshipBindingPendingInvitation? {
        val invitation = lastResolvedTerminalInvitation
        lastResolvedTerminalInvitation = null
        return invitation
    }

    suspend fun refreshMirrorFromServer(): RelationshipBindingMirrorState {
        // Checked outside the try, so a missing session surfaces as IllegalStateException and is
        // never turned into a fail-closed mirror.
        checkNotNull(currentSessionReader()) { "登录后才能管理关系绑定。" }
        try {
            return withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                sessionClearer = null,
                refreshSession = refreshSessionCall,
                missingSessionMessage = "登录后才能管理关系绑定。",
            ) { session ->
                var selection = refreshServerMirrorCall(session)
                // A missing capability snapshot is raised as a 503 instead of saving a selection
                // without one.
                val capabilities = loadCurrentCapabilitiesCall(session)
                    ?: throw NativeAuthApiException(
                        statusCode = HttpURLConnection.HTTP_UNAVAILABLE,
                        message = "当前关系能力快照不可用，已拒绝使用旧关系镜像。",
                    )
                val currentSpace = try {
                    loadCurrentSpaceCall(session)
                } catch (exception: NativeAuthApiException) {
                    // Only "not found" means there is no current space; every other failure propagates.
                    if (exception.statusCode == HttpURLConnection.HTTP_NOT_FOUND) null else throw exception
                }
                // When the current space matches the selection, fill in the relationship details it lacks.
                if (currentSpace != null && currentSpace.id.trim() == selection.activeSpaceId?.trim()) {
                    // Values already in the selection win; the current space only fills nulls.
                    selection = selection.copy(
                        relationshipType = selection.relationshipType ?: currentSpace.relationshipType,
                        relationshipLabel = selection.relationshipLabel ?: currentSpace.relationshipLabel,
                        relationshipLifecycle = selection.relationshipLifecycle ?: currentSpace.relationshipLifecycle,
                    )
                }
                updateMirrorFromSelection(session, selection, capabilities)
            }
        } catch (error: NativeAuthApiException) {
            if (error.statusCode in RELATIONSHIP_AUTHORITY_FAILURE_STATUS_CODES ||
                error.code == "RELATIONSHIP_BFF_CONTRACT_BLOCKED"
            ) {
                // Relationship authority failures close the local relationship mirror.
                failClosedRelationshipAuthority()
                return mirrorState()
            }
            throw error
        } catch (error: IllegalArgumentException) {
            failClosedRelationshipAuthority()
            return mirrorState()
        }
    }

}
