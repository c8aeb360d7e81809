/*
 * Server reply to an ack, listing event ids newly acknowledged and ids already acknowledged.
 */
package com.pelvania.mobile.push

data class PelvaniaPushRealtimeAck(
    val consumerId: String,
    val ackedEventIds: List<String>,
    val alreadyAckedEventIds: List<String>,
    val acknowledgedAt: String,
)
