package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationActionResponse
import com.pelvania.mobile.auth.NativeRelationshipInvitationClaimResponse
import com.pelvania.mobile.auth.withSessionRefreshRetry

// Claims, refreshes, revokes and cancels relationship binding invitations, each run inside
// a session refresh retry.
class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val sessionInvalidated: (String) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val revokeInvitationCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipInvitationActionResponse,
    private val claimInvitationCall: suspend (NativeAuthSessionSnapshot, RelationshipBindingPreview, String) -> NativeRelationshipInvitationClaimResponse,
    private val cancelInvitationCall: suspend (NativeAuthSessionSnapshot, String, String) -> NativeRelationshipInvitationActionResponse
) {
    /**
     * Set only by refreshPendingInvitation when the server reports a terminal status, and reset at
     * the start of every refresh.
     */
    private var lastResolvedTerminalInvitation: RelationshipBindingPendingInvitation? = null

    suspend fun claimInvitation(
        preview: RelationshipBindingPreview
    ): NativeRelationshipInvitationClaimResponse {
        // Surrounding whitespace is removed before validation, so a blank code fails here without
        // touching the session.
        val normalizedCode = preview.code.trim()
        require(normalizedCode.isNotEmpty()) { "请输入绑定码。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshCall = refreshSessionCall,
            missingAuthenticatedSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val response = claimInvitationCall(
                session,
                preview.copy(code = normalizedCode),
                createIdempotencyKey("relationship-claim")
            )
            // Server values replace the preview's. The relationship type and label fall back to
            // the preview only when the server returns null, while the timestamps, decision and
            // space id are taken as returned, even if they are null.
            val resolvedPreview = preview.copy(
                status = response.invitation.status,
                relationshipType = response.invitation.relationshipType ?: preview.relationshipType,
                relationshipLabel = response.invitation.relationshipLabel ?: preview.relationshipLabel,
                claimedAt = response.invitation.claimedAt,
                confirmedAt = response.invitation.confirmedAt,
                decision = response.invitation.decision,
                spaceId = response.invitation.spaceId
            )
            savePendingInvitation(
                resolvedPreview.toPendingInvitation("claimant")
            )
            response
        }
    }

    suspend fun refreshPendingInvitation(
        fallbackPendingInvitation: RelationshipBindingPendingInvitation? = null
    ): RelationshipBindingPendingInvitation? {
        // Cleared before the server call so that a failed or non-terminal refresh never reports a
        // terminal invitation from an earlier call.
        lastResolvedTerminalInvitation = null
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshCall = refreshSessionCall,
            missingAuthenticatedSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val pendingInvitation = pendingInvitation() ?: fallbackPendingInvitation
            val refreshed = refreshPendingInvitationFromServer(session, pendingInvitation)
            // Null from the server means there is nothing left to track, so the local copy is
            // dropped.
            if (refreshed == null) {
                clearPendingInvitation()
                return@withSessionRefreshRetry null
            }
            if (refreshed.invitationStatus == "accepted") {
                // An accepted invitation is kept only while setup still needs another step. In any
                // other setup state it is cleared and null is returned.
                val shouldKeepSetupInvitation = refreshed.bindingSetupStatus in setOf(
                    "awaiting_inviter_confirmation",
                    "final_setup"
                )
                // Runs for every accepted invitation, before deciding whether to keep it.
                updateMirror(
                    false,
                    null,
                    relationshipLabel = null,
                    counterpartName = null,
                    counterpartAvatarUrl = null,
                    counterpartUpdateMode = CounterpartUpdateMode.PRESERVE
                )
                if (shouldKeepSetupInvitation) {
                    savePendingInvitation(refreshed)
                    return@withSessionRefreshRetry refreshed
                }
                clearPendingInvitation()
                return@withSessionRefreshRetry null
            }
            // The terminal invitation is recorded before the local copy is cleared, so callers can
            // still read why it ended.
            if (refreshed.invitationStatus in setOf("rejected", "revoked", "cancelled", "expired")) {
                lastResolvedTerminalInvitation = refreshed
                clearPendingInvitation()
                return@withSessionRefreshRetry null
            }
            savePendingInvitation(refreshed)
            refreshed
        }
    }

    suspend fun revokePendingInvitation(
        invitationId: String,
        fallbackPendingInvitation: RelationshipBindingPendingInvitation? = null
    ): NativeRelationshipInvitationActionResponse {
        val normalizedInvitationId = invitationId.trim()
        require(normalizedInvitationId.isNotEmpty()) { "当前没有可撤销的绑定码。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshCall = refreshSessionCall,
            missingAuthenticatedSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val pendingInvitation = resolvePendingInvitationForAction(
                session = session,
                invitationId = normalizedInvitationId,
                fallbackPendingInvitation = fallbackPendingInvitation
            ) ?: error("当前没有可撤销的绑定码。")
            // The role and status checks run after the invitation is resolved and before any
            // request is sent.
            require(pendingInvitation.actorRole == "inviter" && pendingInvitation.invitationStatus == "pending") {
                "只有自己发出的待处理绑定码才能撤销。"
            }
            val response = revokeInvitationCall(
                session,
                normalizedInvitationId,
                createIdempotencyKey("relationship-revoke")
            )
            // The local invitation is cleared only after the call returns. If the call throws, the
            // stored invitation stays.
            clearPendingInvitation()
            response
        }
    }

    suspend fun cancelPendingInvitation(
        invitationId: String,
        fallbackPendingInvitation: RelationshipBindingPendingInvitation? = null
    ): NativeRelationshipInvitationActionResponse {
        val normalizedInvitationId = invitationId.trim()
        require(normalizedInvitationId.isNotEmpty()) { "当前没有可取消的绑定请求。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            sessionInvalidated = sessionInvalidated,
            refreshCall = refreshSessionCall,
            missingAuthenticatedSessionMessage = BINDING_SESSION_REQUIRED_MESSAGE
        ) { session ->
            val pendingInvitation = resolvePendingInvitationForAction(
                session = session,
                invitationId = normalizedInvitationId,
                fallbackPendingInvitation = fallbackPendingInvitation
            ) ?: error("当前没有可取消的绑定请求。")
            // Cancelling is the claimant's counterpart to revoking: only a claimed request that
            // this user sent qualifies.
            require(pendingInvitation.actorRole == "claimant" && pendingInvitation.invitationStatus == "claimed") {
                "只有已发出的绑定请求才能取消。"
            }
            val response = cancelInvitationCall(
                session,
                normalizedInvitationId,
                createIdempotencyKey("relationship-cancel")
            )
            clearPendingInvitation()
            response
        }
    }

}

private const val BINDING_SESSION_REQUIRED_MESSAGE = "登录后才能管理关系绑定。"
