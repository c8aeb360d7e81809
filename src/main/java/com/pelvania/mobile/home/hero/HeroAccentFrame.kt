/*
 * Holds one accent's per-frame output: timing, alpha, color and placement, plus a polyline of up
 * to 24 points split into up to 8 segments by start and end indices into the point arrays.
 */
package com.pelvania.mobile.home.hero

class HeroAccentFrame {
    var active = false
    var instanceId = 0L
    var cueId = 0L
    var kind: HeroAccentKind = HeroAccentKind.SmileArc
    var depth: HeroParticleDepth = HeroParticleDepth.Back
    var alpha = 0f
    var peakAlpha = 0f
    var colorArgb = 0xFFFFD05C.toInt()
    var progress = 0f
    var centerX = 0f
    var centerY = 0f
    var widthPx = 0f
    var heightPx = 0f
    var radiusXPx = 0f
    var radiusYPx = 0f
    var rotationDegrees = 0f
    var lineWidthPx = 0f
    var pointCount = 0
    var segmentCount = 0
    /**
     * Comet window indices into the point arrays; the other shape writers leave them at 0.
     */
    var headPoint = 0
    var tailPoint = 0
    var geometryEpoch = 0L
    val pointsX = FloatArray(PointCapacity)
    val pointsY = FloatArray(PointCapacity)
    val pointDepth = IntArray(PointCapacity)
    val segmentStarts = IntArray(SegmentCapacity)
    val segmentEnds = IntArray(SegmentCapacity)
    val segmentDepth = IntArray(SegmentCapacity)

    /**
     * Resets the scalar fields only; the point and segment arrays keep old values, and pointCount
     * and segmentCount bound which entries count.
     */
    fun clear() {
        active = false; instanceId = 0L; cueId = 0L; kind = HeroAccentKind.SmileArc
        depth = HeroParticleDepth.Back; alpha = 0f; peakAlpha = 0f; colorArgb = 0xFFFFD05C.toInt()
        progress = 0f; centerX = 0f; centerY = 0f; widthPx = 0f; heightPx = 0f
        radiusXPx = 0f; radiusYPx = 0f; rotationDegrees = 0f; lineWidthPx = 0f
        pointCount = 0; segmentCount = 0; headPoint = 0; tailPoint = 0; geometryEpoch = 0L
    }

    companion object {
        const val PointCapacity = 24
        const val SegmentCapacity = 8
    }
}
