/*
 * Describes one realtime event by id, topic, aggregate id and emission time.
 */
package com.pelvania.mobile.records

data class WorldRealtimeEvent(
    val eventId: String,
    val topic: String,
    val aggregateId: String,
    val emittedAt: String,
    val reason: String? = null,
)
