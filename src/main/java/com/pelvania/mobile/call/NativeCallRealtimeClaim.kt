/*
 * A consumer's leased batch of realtime events; invalidEventIds defaults to an empty list.
 */
package com.pelvania.mobile.call

data class NativeCallRealtimeClaim(
    val consumerId: String,
    val claimToken: String,
    val leaseUntil: String,
    val claimedAt: String,
    val events: List<NativeCallRealtimeEvent>,
    val invalidEventIds: List<String> = emptyList(),
)
