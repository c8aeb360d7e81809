/*
 * Tells the server which claimed realtime events were handled by posting the claim token and the
 * handled event ids to the ack endpoint, then parses the reply into a WorldRealtimeAck.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun WorldFeedRepository.ackRealtimeSnapshot(
    snapshot: NativeAuthSessionSnapshot,
    claim: WorldRealtimeClaim,
    handledEventIds: List<String>,
    expectedSpaceId: String?,
): WorldRealtimeAck {
    val response = apiClient.postAuthorizedJson(
        snapshot,
        "/realtime/events/ack",
        buildWorldRealtimeAckBody(
            // Fall back to a locally derived consumer id when the claim did not carry one.
            consumerId = claim.consumerId.ifBlank {
                // The space passed in here is always expectedSpaceId, while claiming prefers the
                // current relationship space, so this id matches the claimed one only when those
                // two agree.
                WorldFeedRepository.worldRealtimeConsumerId(
                    endpointId = snapshot.endpointId,
                    identityKey = worldFeedIdentityKey(
                        accountId = snapshot.accountId,
                        personalMode = personalMode,
                        activeRelationshipSpaceId = expectedSpaceId,
                    ),
                )
            },
            claimToken = claim.claimToken,
            eventIds = handledEventIds,
        ),
    )
    return parseWorldRealtimeAck(response)
}
