package com.pelvania.mobile.binding

import com.pelvania.mobile.app.RelationshipClosureIdentity
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipInvitationConfirmResponse
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException

class RelationshipBindingRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val sessionInvalidated: (String) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val confirmInvitationCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> NativeRelationshipInvitationConfirmResponse,
    private val relationshipLifecycleContractAvailable: Boolean,
    private val endedRelationshipBoundaryResolver: suspend (NativeAuthSessionSnapshot, String) -> RelationshipClosureIdentity?,
) {
    suspend fun confirmInvitation(
        invitationId: String,
        decision: String,
    ): NativeRelationshipInvitationConfirmResponse {
        // " Accept " becomes "accept"; any value other than accept or reject is rejected before a
        // network call.
        val normalizedDecision = decision.trim().lowercase(Locale.ROOT)
        require(normalizedDecision == "accept" || normalizedDecision == "reject") { "绑定确认操作无效。" }
        // The session paired with the response is not needed here.
        val (_, response) = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            persistSession = sessionSaver,
            clearSession = sessionInvalidated,
            refreshSession = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { session ->
            session to confirmInvitationCall(
                session,
                invitationId.trim(),
                normalizedDecision,
                createIdempotencyKey("relationship-$normalizedDecision"),
            )
        }
        if (normalizedDecision != "accept") {
            // Drop the counterpart from the local mirror; the relationship is not bound.
            updateMirror(
                false, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, CounterpartUpdateMode.CLEAR,
            )
            clearPendingInvitation()
            return response
        }
        // The server has already applied the acceptance, so a failed refresh still clears the
        // pending invitation and is reported as a state-check failure rather than a failed
        // confirmation.
        val state = try {
            refreshMirrorFromServer()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            clearPendingInvitation()
            throw IllegalStateException("绑定已确认，但客户端未能确认关系状态，请稍后重试。", throwable)
        }
        // The server reports no binding despite the acceptance, so bound-feature mirrors are
        // cleared as well as the counterpart.
        if (!state.relationshipBound) {
            updateMirror(
                false, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, CounterpartUpdateMode.CLEAR,
            )
            clearPendingInvitation()
            clearBoundFeatureMirrors()
            return response
        }
        clearPendingInvitation()
        return response
    }

    suspend fun unpairRelationship(spaceId: String): NativeRelationshipUnpairResponse {
        require(relationshipLifecycleContractAvailable) { "关系解绑与过渡期功能尚未发布，请稍后重试。" }
        val relationshipSpaceId = spaceId.trim()
        require(relationshipSpaceId.isNotEmpty()) { "当前没有可解除的关系。" }
        val mirror = readScopedMirror()
        // Unpairing is allowed only for the space the local mirror considers active.
        require(mirror.activeRelationshipSpaceIdOrNull() == relationshipSpaceId) { "当前关系能力快照不可用，无法解除关系。" }
        val authorityHeaders = mirror.relationshipAuthorityHeaders()
        require(authorityHeaders.isNotEmpty()) { "当前关系生命周期授权不可用，无法解除关系。" }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            persistSession = sessionSaver,
            clearSession = sessionInvalidated,
            refreshSession = refreshSessionCall,
            missingSessionMessage = "登录后才能管理关系绑定。",
        ) { session ->
            unpair(session, mirror, relationshipSpaceId, authorityHeaders)
        }
    }

    // Verifies the server's closure boundary still belongs to the locally active relationship and epoch.
    internal suspend fun resolveServerConfirmedUnpairBoundary(
        session: NativeAuthSessionSnapshot,
        relationshipSpaceId: String,
        relationshipLifecycleEpoch: String,
        responseEndedAt: String?,
    ): RelationshipClosureIdentity {
        val mirror = readScopedMirror()
        require(mirror.activeRelationshipSpaceIdOrNull() == relationshipSpaceId) { "当前关系空间已切换，客户端拒绝应用过期的关系解除结果。" }
        require(normalizeRelationshipLifecycleEpoch(mirror.relationshipLifecycleEpoch) == relationshipLifecycleEpoch) {
            "当前关系生命周期已更新，客户端拒绝应用过期的关系解除结果。"
        }
        val closure = try {
            endedRelationshipBoundaryResolver(session, relationshipSpaceId)
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            throw IllegalStateException("解除关系已提交，但客户端未能从服务端确认关系状态，请稍后重试。", throwable)
        } ?: throw IllegalStateException("解除关系已提交，但服务端尚未返回关系收口边界，请稍后重试。")
        require(closure.relationshipSpaceId.trim() == relationshipSpaceId) { "服务端返回了其他关系的收口边界，客户端保留当前关系状态。" }
        // The end time is checked only when the unpair response carried one.
        if (responseEndedAt != null) {
            require(relationshipEndInstantsMatch(closure.endedAt, responseEndedAt)) { "解绑响应与服务端关系收口边界不一致，客户端保留当前关系状态。" }
        }
        val closureEpoch = normalizeRelationshipLifecycleEpoch(closure.relationshipLifecycleEpoch)
        // A missing server epoch is accepted; only a present one must match.
        if (closure.relationshipLifecycleEpoch != null) {
            require(closureEpoch == relationshipLifecycleEpoch) { "服务端返回的关系生命周期与当前关系不匹配，客户端保留当前关系状态。" }
        }
        // The returned closure always carries the locally verified epoch, even when the server
        // sent none.
        return closure.copy(relationshipLifecycleEpoch = relationshipLifecycleEpoch)
    }

    private fun relationshipEndInstantsMatch(first: String, second: String): Boolean {
        // Unparseable timestamps count as a mismatch. Parsed instants are compared, so "12:00:00Z"
        // and "12:00:00.000Z" match.
        val firstInstant = runCatching { Instant.parse(first.trim()) }.getOrNull() ?: return false
        val secondInstant = runCatching { Instant.parse(second.trim()) }.getOrNull() ?: return false
        return firstInstant == secondInstant
    }

}
