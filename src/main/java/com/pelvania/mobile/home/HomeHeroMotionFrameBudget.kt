/*
 * Throttles hero motion frames to one per HomeHeroMotionFrameNanos, about 30 per second. It
 * publishes the first frame and rejects negative or backward timestamps.
 */
package com.pelvania.mobile.home

private const val HomeHeroMotionFrameToleranceNanos = 1L

internal const val HomeHeroMotionFrameNanos = 33_333_333L

internal fun shouldPublishHomeHeroMotionFrame(
    lastPublishedFrameNanos: Long?,
    frameNanos: Long,
): Boolean {
    if (frameNanos < 0L) return false
    val lastFrameNanos = lastPublishedFrameNanos ?: return true
    if (frameNanos < lastFrameNanos) return false
    // The 1 ns tolerance lets a gap of 33_333_332 ns pass.
    return frameNanos - lastFrameNanos >= HomeHeroMotionFrameNanos - HomeHeroMotionFrameToleranceNanos
}
