package com.pelvania.mobile.countdown

import kotlinx.coroutines.Job

/**
 * Tracks the one image save the detail screen may run: a save stays current only while the screen
 * is active, still shows the same event and no newer save or disposal has moved the generation.
 */
internal class CountdownDetailSaveGate {
    var active = false
    var eventId: Long? = null
    var generation = 0L
    var job: Job? = null

    fun isCurrent(eventId: Long?, generation: Long): Boolean =
        active && this.eventId == eventId && this.generation == generation
}
