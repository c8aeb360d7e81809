/*
 * Records one cancel-zone hit test: its flags, the point in local and canvas coordinates, and the
 * geometry used.
 */
package com.pelvania.mobile.chat

data class VoiceHudCancelZoneHitInfo(
    val contains: Boolean,
    val withinHudBounds: Boolean,
    val withinCanvasBand: Boolean,
    val localX: Float,
    val localY: Float,
    val canvasX: Float,
    val canvasY: Float,
    val geometry: VoiceHudCancelZoneGeometry,
)
