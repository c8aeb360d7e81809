/*
 * One claimed batch of events, the claim token the ack must echo, and the ids of items that would
 * not parse.
 */
package com.pelvania.mobile.push

data class PelvaniaPushRealtimeClaim(
    val consumerId: String,
    val claimToken: String,
    val leaseUntil: String,
    val claimedAt: String,
    val events: List<PelvaniaPushRealtimeEvent>,
    val invalidEventIds: List<String> = emptyList(),
)
