/*
 * Holds one consumer's claim: a token, lease end and claim time as strings, and the claimed
 * events.
 */
package com.pelvania.mobile.chat

data class ChatRealtimeClaim(
    val consumerId: String,
    val claimToken: String,
    val leaseUntil: String,
    val claimedAt: String,
    val events: List<ChatRealtimeEvent>
)
