/*
 * Holds one realtime event together with a list of source events.
 */
package com.pelvania.mobile.call

internal data class FoldedNativeCallClaimEvent(
    val event: NativeCallRealtimeEvent,
    val sourceEvents: List<NativeCallRealtimeEvent>
)
