/*
 * Claims a batch of realtime events for this endpoint and identity by posting a consumer id, the
 * fixed topic list, a batch limit and a lease time. The resulting WorldRealtimeClaim supplies the
 * consumer id and token that acknowledging later needs.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun WorldFeedRepository.claimRealtimeSnapshot(
    snapshot: NativeAuthSessionSnapshot,
    expectedSpaceId: String?,
    relationshipSpaceId: String?,
): WorldRealtimeClaim {
    // The identity key uses the current relationship space when known and falls back to the
    // expected one.
    val response = apiClient.postAuthorizedJson(
        snapshot,
        "/realtime/events/claim",
        buildWorldRealtimeClaimBody(
            consumerId = WorldFeedRepository.worldRealtimeConsumerId(
                endpointId = snapshot.endpointId,
                identityKey = worldFeedIdentityKey(
                    accountId = snapshot.accountId,
                    personalMode = personalMode,
                    activeRelationshipSpaceId = relationshipSpaceId ?: expectedSpaceId,
                ),
            ),
            topics = WorldFeedRepository.WORLD_REALTIME_TOPICS,
            limit = 20,
            leaseTtlSec = 30,
        ),
    )
    return parseWorldRealtimeClaim(response)
}
