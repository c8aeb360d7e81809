/*
 * Unpairs a relationship through a server call and records the ended boundary only after the
 * server's answer matches the local session and mirror. The mirror's lifecycle epoch seeds an
 * idempotency key, the attempt is saved before the request, and the response must echo that key.
 * Participant and initiator checks run only when the returned context is complete; otherwise the
 * boundary is resolved without a server end time.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeRelationshipUnpairResponse
import com.pelvania.mobile.auth.normalizeRelationshipLifecycleEpoch
import com.pelvania.mobile.mirror.AppMirrorSnapshot

internal suspend fun RelationshipBindingRepository.unpairRelationshipWithAuthority(
    snapshot: NativeAuthSessionSnapshot,
    mirror: AppMirrorSnapshot,
    normalizedSpaceId: String,
    relationshipAuthorityHeaders: Map<String, String>,
): NativeRelationshipUnpairResponse {
    // A missing or non-normalizable epoch throws here, before anything is saved or sent.
    val relationshipLifecycleEpoch = normalizeRelationshipLifecycleEpoch(mirror.relationshipLifecycleEpoch)
        ?: throw IllegalArgumentException("当前关系生命周期版本不可用，无法解除关系。")
    // The resource joins the space and the epoch, so space s1 with epoch 3 gives "s1:3"; repeated
    // calls for the same space and epoch pass identical inputs.
    val requestIdempotencyKey = stableIdempotencyKey(
        accountId = snapshot.accountId,
        operation = "relationship-unpair",
        resource = listOf(normalizedSpaceId, relationshipLifecycleEpoch).joinToString(":"),
    )
    // The attempt is persisted before the network call, so it is stored even if the request then
    // throws.
    unpairAttemptStore.save(
        RelationshipUnpairAttempt(
            accountId = snapshot.accountId,
            relationshipSpaceId = normalizedSpaceId,
            relationshipLifecycleEpoch = relationshipLifecycleEpoch,
            idempotencyKey = requestIdempotencyKey,
            relationshipBoundAt = mirror.relationshipBoundAt,
        ),
    )
    val response = unpairRelationshipWithHeadersCall(
        snapshot,
        normalizedSpaceId,
        requestIdempotencyKey,
        relationshipAuthorityHeaders,
    )
    // A mismatched key throws after the attempt was saved but before any boundary is recorded.
    require(response.idempotency.key == requestIdempotencyKey) {
        "服务端返回的关系解除幂等键与请求不匹配。"
    }
    val endedRelationship = response.relationshipLifecycleContext
    // Participant checks only apply when the server returned a complete relation context.
    val endedRelationshipIsValid = endedRelationship.scopeType == "RELATION" &&
        endedRelationship.relationId.trim().isNotEmpty() &&
        endedRelationship.relationshipPairKey.trim().isNotEmpty() &&
        endedRelationship.participantAccountIds.isNotEmpty() &&
        endedRelationship.participantAccountIds.all { it.trim().isNotEmpty() } &&
        endedRelationship.endedAt.trim().isNotEmpty() &&
        endedRelationship.endedByAccountId.trim().isNotEmpty()
    val confirmedAccountId = snapshot.accountId.trim()
    val confirmedParticipantIds = endedRelationship.participantAccountIds.map { it.trim() }
    require(confirmedAccountId.isNotEmpty()) {
        "当前账号身份不可用，无法解除关系。"
    }
    // Any mismatch throws and leaves the local relationship state as it was; a blank mirror
    // counterpart skips the third check.
    if (endedRelationshipIsValid) {
        require(confirmedParticipantIds.contains(confirmedAccountId)) {
            "服务端返回的关系参与者与当前账号不匹配，客户端保留当前关系状态。"
        }
        require(endedRelationship.endedByAccountId.trim() == confirmedAccountId) {
            "服务端返回的关系解除发起者与当前账号不匹配，客户端保留当前关系状态。"
        }
        mirror.counterpartAccountId?.trim()?.ifEmpty { null }?.let { mirrorCounterpartAccountId ->
            require(confirmedParticipantIds.contains(mirrorCounterpartAccountId)) {
                "服务端返回的关系参与者与当前关系不匹配，客户端保留当前关系状态。"
            }
        }
    }
    // The server's end time is passed only for a complete context, otherwise null.
    val confirmedBoundary = resolveServerConfirmedUnpairBoundary(
        snapshot,
        normalizedSpaceId,
        relationshipLifecycleEpoch,
        endedRelationship.endedAt.takeIf { endedRelationshipIsValid },
    )
    recordEndedRelationshipBoundary(confirmedBoundary)
    return response
}
