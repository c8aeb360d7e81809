/*
 * Records the session's account and endpoint ids in caller-owned refs, then claims realtime events
 * for the endpoint-derived consumer id.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlin.jvm.internal.Ref

internal suspend fun ChatRepository.consumeRealtimeClaim(
    snapshot: NativeAuthSessionSnapshot,
    claimAccountId: Ref.ObjectRef<String>,
    claimEndpointId: Ref.ObjectRef<String>,
): ChatRealtimeClaim {
    // The refs are written before the call, so the caller keeps these ids even if the claim
    // throws.
    claimAccountId.element = snapshot.accountId
    claimEndpointId.element = snapshot.endpointId
    return claimRealtimeEventsCall(
        snapshot,
        ChatRepository.realtimeConsumerId(snapshot.endpointId),
        REALTIME_TOPICS,
        25,
        30,
    )
}
