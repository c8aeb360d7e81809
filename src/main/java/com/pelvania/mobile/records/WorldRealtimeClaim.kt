/*
 * Gives a consumer a batch of realtime events under a claim token, with the claim time and lease
 * end.
 */
package com.pelvania.mobile.records

data class WorldRealtimeClaim(
    val consumerId: String,
    val claimToken: String,
    val leaseUntil: String,
    val claimedAt: String,
    val events: List<WorldRealtimeEvent>,
)
