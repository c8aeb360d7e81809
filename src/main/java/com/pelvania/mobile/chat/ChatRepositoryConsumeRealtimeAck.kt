package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Acknowledges the handled event ids with the token from the earlier claim.
 */
internal suspend fun ChatRepository.consumeRealtimeAck(
    snapshot: NativeAuthSessionSnapshot,
    claim: ChatRealtimeClaim,
    handledEventIds: List<String>,
): ChatRealtimeAck {
    // A claim without a consumer id falls back to the one derived from the endpoint.
    return ackRealtimeEventsCall(
        snapshot,
        claim.consumerId.ifBlank { ChatRepository.realtimeConsumerId(snapshot.endpointId) },
        claim.claimToken,
        handledEventIds,
    )
}
