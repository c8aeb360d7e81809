/*
 * Splits the event ids a consumer just acked from those it had already acked, with the ack time.
 */
package com.pelvania.mobile.records

data class WorldRealtimeAck(
    val consumerId: String,
    val ackedEventIds: List<String>,
    val alreadyAckedEventIds: List<String>,
    val acknowledgedAt: String,
)
