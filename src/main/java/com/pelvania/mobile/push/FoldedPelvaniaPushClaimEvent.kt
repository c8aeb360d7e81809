package com.pelvania.mobile.push

/**
 * Claimed events of one aggregate and version folded into the event handled; conflicted when the
 * sources differ in content.
 */
internal data class FoldedPelvaniaPushClaimEvent(
    val event: PelvaniaPushRealtimeEvent,
    val sourceEvents: List<PelvaniaPushRealtimeEvent>,
    val conflicted: Boolean,
)
