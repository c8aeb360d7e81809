/*
 * Acknowledges realtime push events by forwarding every argument unchanged to
 * ackPelvaniaPushRealtimeEvents and returning its PelvaniaPushRealtimeAck.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.push.PelvaniaPushRealtimeAck
import com.pelvania.mobile.push.ackPelvaniaPushRealtimeEvents

suspend fun ackPushRealtimeEvents(
    apiClient: NativeAuthApiClient,
    snapshot: NativeAuthSessionSnapshot,
    notificationLeaseId: String,
    notificationLeaseToken: String,
    eventIds: List<String>,
): PelvaniaPushRealtimeAck {
    // Arguments are passed by position, so their order must match the callee's; the lease id and
    // lease token are both plain strings.
    return ackPelvaniaPushRealtimeEvents(
        apiClient,
        snapshot,
        notificationLeaseId,
        notificationLeaseToken,
        eventIds,
    )
}
