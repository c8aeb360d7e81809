/*
 * Holds one realtime consume pass's claimed, handled, acked and failed counts, plus an optional
 * snapshot.
 */
package com.pelvania.mobile.records

data class WorldRealtimeConsumeResult(
    val snapshot: WorldRemoteSnapshot? = null,
    val claimed: Int = 0,
    val handled: Int = 0,
    val acked: Int = 0,
    val failed: Int = 0,
)
