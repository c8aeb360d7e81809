/*
 * Claims realtime push events for a delivery by forwarding every argument unchanged to
 * claimPelvaniaPushRealtimeEvents and returning its PelvaniaPushRealtimeClaim.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.push.PelvaniaPushRealtimeClaim
import com.pelvania.mobile.push.claimPelvaniaPushRealtimeEvents

suspend fun claimPushRealtimeEvents(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    deliveryId: String,
    acknowledgedEventIds: List<String>,
    limit: Int,
    maxClaims: Int,
): PelvaniaPushRealtimeClaim {
    // Arguments are passed by position; limit and maxClaims are both Int, so swapping them would
    // still compile.
    return claimPelvaniaPushRealtimeEvents(
        apiClient,
        snapshot,
        deliveryId,
        acknowledgedEventIds,
        limit,
        maxClaims,
    )
}
