/*
 * Records which realtime event ids a consumer acknowledged, newly or earlier, and when.
 */
package com.pelvania.mobile.call

data class NativeCallRealtimeAck(
    val consumerId: String,
    val ackedEventIds: List<String>,
    val alreadyAckedEventIds: List<String>,
    val acknowledgedAt: String,
)
