package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipBindingSetupResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationCreateResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationDetail
import com.pelvania.mobile.auth.NativeRelationshipInvitationParticipant
import com.pelvania.mobile.auth.NativeRelationshipInvitationPreviewResponse
import com.pelvania.mobile.mirror.AppMirrorSnapshot
import java.nio.charset.StandardCharsets
import java.util.UUID

class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val mirrorReader: () -> AppMirrorSnapshot,
    private val mirrorSaver: (AppMirrorSnapshot) -> Unit,
    private val listInvitationsCall: suspend (NativeAuthSessionSnapshot, String, String, Int) -> List<NativeRelationshipInvitationParticipant>,
    private val getInvitationDetailCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipInvitationDetail,
    private val loadBindingSetupCall: suspend (NativeAuthSessionSnapshot, String) -> NativeRelationshipBindingSetupResponse,
) {
    /**
     * Derives a name-based (MD5, version 3) UUID, so the same account, operation and resource
     * always give the same key and a retried request reuses it.
     */
    internal fun stableIdempotencyKey(
        accountId: String,
        operation: String,
        resource: String,
    ): String {
        // The fields are joined with ':', so "a:b"+"c" and "a"+"b:c" give the same key. For
        // example, account "A1", operation "claim" and resource "inv-9" become "A1:claim:inv-9".
        val raw = "$accountId:$operation:$resource"
        return UUID.nameUUIDFromBytes(raw.toByteArray(StandardCharsets.UTF_8)).toString()
    }

    /**
     * Returns the stored mirror unless a session account exists, the mirror has persisted state,
     * and its trimmed account id differs. In that case the mirror is replaced by a fresh snapshot
     * for the session account, and that snapshot is saved before it is returned.
     */
    private fun readScopedMirror(): AppMirrorSnapshot {
        val current = mirrorReader()
        val accountId = currentAccountId() ?: return current
        if (!current.hasPersistedState) {
            return current
        }
        if (current.accountId.trim() == accountId) {
            return current
        }

        return AppMirrorSnapshot(accountId = accountId).also(mirrorSaver)
    }

    private fun currentAccountId(): String? {
        return currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * With no signed-in account, this falls back to the mirror's own trimmed account id.
     */
    private fun scopedAccountId(currentMirror: AppMirrorSnapshot): String {
        return currentAccountId() ?: currentMirror.accountId.trim()
    }

    private fun failClosedRelationshipAuthority() {
        val current = readScopedMirror()
        // A bound mirror with a non-blank active space keeps its relationship fields, and only the
        // feature mirrors are cleared.
        if (current.relationshipBound && !current.activeSpaceId?.trim().isNullOrEmpty()) {
            clearBoundFeatureMirrors()
            return
        }

        // Positional copy: keeps the account id, sets the second field to false and clears fields 3 to 17.
        mirrorSaver(
            current.copy(
                current.accountId,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
            ),
        )
        // Feature mirrors are cleared on both paths.
        clearBoundFeatureMirrors()
    }

    private suspend fun refreshPendingInvitationFromServer(
        session: NativeAuthSessionSnapshot,
        pending: RelationshipBindingPendingInvitation?,
    ): RelationshipBindingPendingInvitation? {
        // With nothing stored, the first open invitation from the list is adopted.
        if (pending == null) {
            return loadPendingInvitationFromList(session)
        }

        val detail = getInvitationDetailCall(session, pending.invitationId)
        // The invitation code and counterparty fields come from the local pending invitation, not
        // from the detail response.
        val refreshed = detail.toPendingInvitation(
            pending.code,
            pending.counterpartyAccountId,
            pending.counterpartyDisplayName,
            pending.counterpartyAvatarUrl,
        )
        // A missing or blocked setup is tolerated; other API errors propagate.
        val setup = detail.setup ?: detail.invitation.setupId?.let { setupId ->
            try {
                loadBindingSetupCall(session, setupId)
            } catch (error: NativeAuthApiException) {
                if (error.statusCode != 404 &&
                    error.statusCode != 410 &&
                    error.code != RELATIONSHIP_BFF_CONTRACT_BLOCKED
                ) {
                    throw error
                }
                null
            } catch (error: UnsupportedOperationException) {
                // An unsupported setup call is treated the same as a missing setup.
                null
            }?.setup
        }

        // The setup id is taken from the loaded setup first, then the refreshed invitation, then
        // the detail's setup id. Status keeps the refreshed value when no setup was loaded.
        return refreshed.copy(
            bindingSetupId = setup?.id
                ?: refreshed.bindingSetupId
                ?: detail.invitation.setupId,
            bindingSetupStatus = setup?.status ?: refreshed.bindingSetupStatus,
        )
    }

    /**
     * Looks at up to 20 open invitations and returns null when the list is empty.
     */
    private suspend fun loadPendingInvitationFromList(
        session: NativeAuthSessionSnapshot,
        preferredInvitationId: String? = null,
        allowAnyInvitationWhenPreferredMissing: Boolean = true,
    ): RelationshipBindingPendingInvitation? {
        val items = listInvitationsCall(session, "open", "all", 20)
        // A matching preferred id wins. If there is none, the first item is used only when no id
        // was preferred or substitution is allowed.
        val selected = items.firstOrNull { it.invitation.id == preferredInvitationId }
            ?: (
                if (preferredInvitationId == null || allowAnyInvitationWhenPreferredMissing) {
                    items.firstOrNull()
                } else {
                    null
                }
                )
            ?: return null

        // The code is reused only when the stored pending invitation has the same id; otherwise it
        // is empty.
        return selected.toPendingInvitation(pendingInvitation()?.takeIf { it.invitationId == selected.invitation.id }?.code.orEmpty())
    }

    /**
     * Resolution order is the mirror, then the caller's fallback, then the server list with no
     * substitution for a missing id. A null invitationId still reaches the list and takes its
     * first item.
     */
    private suspend fun resolvePendingInvitationForAction(
        session: NativeAuthSessionSnapshot,
        invitationId: String?,
        fallbackPendingInvitation: RelationshipBindingPendingInvitation?,
    ): RelationshipBindingPendingInvitation? {
        val mirrorPending = pendingInvitation()?.takeIf { it.invitationId == invitationId }
        if (mirrorPending != null) {
            return mirrorPending
        }
        if (fallbackPendingInvitation != null && fallbackPendingInvitation.invitationId == invitationId) {
            return fallbackPendingInvitation
        }

        return loadPendingInvitationFromList(
            session = session,
            preferredInvitationId = invitationId,
            allowAnyInvitationWhenPreferredMissing = false,
        )
    }

    companion object {

        /**
         * Error code treated like 404 or 410 when loading a binding setup.
         */
        private const val RELATIONSHIP_BFF_CONTRACT_BLOCKED = "RELATIONSHIP_BFF_CONTRACT_BLOCKED"
    }

    /**
     * Throws when the response code is null or blank; the stored code is trimmed.
     */
    private fun NativeRelationshipInvitationCreateResponse.toGeneratedCode(): RelationshipBindingGeneratedCode {
        val trimmedCode = code?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Code invitation response did not include a code.")
        return RelationshipBindingGeneratedCode(
            invitationId = invitation.id,
            code = trimmedCode,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            status = invitation.status,
        )
    }

    /**
     * Counterparty fields stay null, and the code may be empty.
     */
    private fun NativeRelationshipInvitationCreateResponse.toPendingInvitation(): RelationshipBindingPendingInvitation {
        return RelationshipBindingPendingInvitation(
            invitationId = invitation.id,
            code = code.orEmpty(),
            actorRole = "inviter",
            invitationStatus = invitation.status,
            counterpartyAccountId = null,
            counterpartyDisplayName = null,
            counterpartyAvatarUrl = null,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
        )
    }

    /**
     * The code is always empty here, and the display name is a fixed placeholder.
     */
    private fun NativeRelationshipInvitationClaimResponse.toPhonePendingInvitation(): RelationshipBindingPendingInvitation {
        return RelationshipBindingPendingInvitation(
            invitationId = invitation.id,
            code = "",
            actorRole = "inviter",
            invitationStatus = invitation.status,
            counterpartyAccountId = invitation.claimedByAccountId,
            counterpartyDisplayName = "手机号联系人",
            counterpartyAvatarUrl = null,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
            bindingSetupId = invitation.setupId,
        )
    }

    private fun NativeRelationshipInvitationPreviewResponse.toPreview(
        code: String,
        actorRole: String? = null,
    ): RelationshipBindingPreview {
        return RelationshipBindingPreview(
            code = code,
            invitationId = invitation.id,
            invitationStatus = invitation.status,
            inviterAccountId = invitation.inviterAccountId,
            candidateAccountId = candidate.accountId,
            candidateDisplayName = candidate.displayName,
            candidateAvatarUrl = candidate.avatarUrl,
            relationshipType = invitation.relationshipType,
            relationshipLabel = invitation.relationshipLabel,
            actorRole = actorRole,
            issuedAt = invitation.issuedAt,
            expiresAt = invitation.expiresAt,
            claimedAt = invitation.claimedAt,
            confirmedAt = invitation.confirmedAt,
            decision = invitation.decision,
            spaceId = invitation.spaceId,
        )
    }

    private fun NativeRelationshipInvitationPreviewResponse.toPendingInvitation(
        code: String,
        actorRole: String,
    ): RelationshipBindingPendingInvitation {
        // Any role in the preview is replaced by actorRole.
        return toPreview(code = code).toPendingInvitation(actorRole = actorRole)
    }

    private fun RelationshipBindingPreview.toPendingInvitation(
        actorRole: String,
    ): RelationshipBindingPendingInvitation {
        return RelationshipBindingPendingInvitation(
            invitationId = invitationId,
            code = code,
            actorRole = actorRole,
            invitationStatus = invitationStatus,
            counterpartyAccountId = candidateAccountId,
            counterpartyDisplayName = candidateDisplayName,
            counterpartyAvatarUrl = candidateAvatarUrl,
            relationshipType = relationshipType,
            relationshipLabel = relationshipLabel,
            issuedAt = issuedAt,
            expiresAt = expiresAt,
            claimedAt = claimedAt,
            confirmedAt = confirmedAt,
            decision = decision,
            spaceId = spaceId,
        )
    }
}
