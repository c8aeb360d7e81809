/*
 * Caps how many line primitives an accent may draw at a quality level and splits that cap across
 * its polyline segments. rawSegment counts a segment's line pieces, segmentTarget returns one
 * segment's share once the raw sum would exceed the cap, and total and forDepth add those shares,
 * plus one closing stroke for closed kinds, for the whole accent or one depth layer. Every entry
 * point bounds the segment count first, so oversized counts or short arrays shrink the work
 * instead of indexing past the arrays.
 */
package com.pelvania.mobile.home.hero

import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal object HeroAccentPrimitiveBudget {
    const val LowMaxPrimitives = 10
    const val StandardMaxPrimitives = 12

    /**
     * Off allows nothing, which makes every other entry point return 0.
     */
    fun maxPrimitives(quality: HeroQuality): Int = when (quality) {
        HeroQuality.Off -> 0
        HeroQuality.Low -> LowMaxPrimitives
        HeroQuality.Standard -> StandardMaxPrimitives
    }

    /**
     * Sums the per-segment shares and adds one for the closing stroke of a closed kind. Example: a
     * 16-point HeartOutline in Standard gets 11 from segmentTarget, plus 1 to close, giving 12,
     * exactly the cap.
     */
    fun total(
        kind: HeroAccentKind,
        pointCount: Int,
        segmentCount: Int,
        segmentStarts: IntArray,
        segmentEnds: IntArray,
        segmentDepth: IntArray,
        quality: HeroQuality,
    ): Int {
        val cap = maxPrimitives(quality)
        if (cap == 0) return 0
        val count = safeSegmentCount(
            pointCount, segmentCount, segmentStarts, segmentEnds, segmentDepth
        )
        var total = 0
        repeat(count) { segment ->
            total += segmentTarget(
                kind, pointCount, segmentCount, segmentStarts, segmentEnds, segmentDepth,
                segment, quality,
            )
        }
        val closedStroke = isClosed(kind) && count > 0 && total > 0
        return (if (closedStroke) total + 1 else total).coerceAtMost(cap)
    }

    /**
     * Like total, but only segments whose depth ordinal matches are summed, and the closing stroke
     * counts toward the depth of segment 0 alone.
     */
    fun forDepth(
        kind: HeroAccentKind,
        pointCount: Int,
        segmentCount: Int,
        segmentStarts: IntArray,
        segmentEnds: IntArray,
        segmentDepth: IntArray,
        depth: HeroParticleDepth,
        quality: HeroQuality,
    ): Int {
        val cap = maxPrimitives(quality)
        if (cap == 0) return 0
        val count = safeSegmentCount(
            pointCount, segmentCount, segmentStarts, segmentEnds, segmentDepth
        )
        var total = 0
        repeat(count) { segment ->
            if (segmentDepth[segment] == depth.ordinal) {
                total += segmentTarget(
                    kind, pointCount, segmentCount, segmentStarts, segmentEnds, segmentDepth,
                    segment, quality,
                )
            }
        }
        val closedStroke = count > 0 && segmentDepth[0] == depth.ordinal && total > 0 &&
            isClosed(kind)
        return (if (closedStroke) total + 1 else total).coerceAtMost(cap)
    }

    /**
     * Returns one segment's primitive count. When the raw sum fits the cap, less one for a closed
     * kind, each segment keeps its raw count; otherwise the budget is dealt out in segment order,
     * each non-empty segment getting at least 1, at most its raw count, and a rounded-up equal
     * share of what is left.
     */
    fun segmentTarget(
        kind: HeroAccentKind,
        pointCount: Int,
        segmentCount: Int,
        segmentStarts: IntArray,
        segmentEnds: IntArray,
        segmentDepth: IntArray,
        segmentIndex: Int,
        quality: HeroQuality,
    ): Int {
        val cap = maxPrimitives(quality)
        if (cap == 0) return 0
        val count = safeSegmentCount(
            pointCount, segmentCount, segmentStarts, segmentEnds, segmentDepth
        )
        if (segmentIndex !in 0 until count) return 0
        // The raw sum is also capped by pointCount, so a 16-point heart's 15 pieces stay 15 while
        // a sparse frame cannot claim more pieces than points.
        val raw = rawTotal(kind, pointCount, count, segmentStarts, segmentEnds)
        val target = rawSegment(kind, segmentStarts[segmentIndex], segmentEnds[segmentIndex])
        if (target <= 0) return 0
        val strokeBudget = (cap - if (isClosed(kind)) 1 else 0).coerceAtLeast(0)
        if (raw <= strokeBudget) return target

        val polylineCount = (0 until count).count {
            rawSegment(kind, segmentStarts[it], segmentEnds[it]) > 0
        }
        if (polylineCount == 0) return 0
        // At least one per non-empty segment even if that exceeds the stroke budget; total and
        // forDepth clamp the sum back to the cap.
        val polylineBudget = strokeBudget.coerceAtMost(raw).coerceAtLeast(polylineCount)
        var remaining = polylineBudget
        var remainingSegments = polylineCount
        repeat(count) { index ->
            val raw = rawSegment(kind, segmentStarts[index], segmentEnds[index])
            if (raw <= 0) return@repeat
            // Leave at least one primitive for every later non-empty segment.
            val remainingAfter = (index + 1 until count).count {
                rawSegment(kind, segmentStarts[it], segmentEnds[it]) > 0
            }
            // Ceiling division. Example: OrbitArc's four 5-point segments (4 pieces each, raw sum
            // 16) in Low with a budget of 10 get 3, 3, 2 and 2.
            val share = (remaining + remainingSegments - 1) / remainingSegments
            val allocated = share.coerceAtMost((remaining - remainingAfter).coerceAtLeast(1))
                .coerceAtLeast(1).coerceAtMost(raw)
            if (index == segmentIndex) return allocated
            remaining -= allocated
            remainingSegments--
        }
        return 0
    }

    /**
     * The segment count is bounded by pointCount, segmentCount, every array length and the frame's
     * 8-segment capacity; negative counts act as 0.
     */
    private fun safeSegmentCount(
        pointCount: Int,
        segmentCount: Int,
        segmentStarts: IntArray,
        segmentEnds: IntArray,
        segmentDepth: IntArray,
    ): Int = minOf(
        pointCount.coerceAtLeast(0),
        segmentCount.coerceAtLeast(0),
        segmentStarts.size,
        segmentEnds.size,
        segmentDepth.size,
    ).coerceAtMost(HeroAccentFrame.SegmentCapacity)

    private fun rawTotal(
        kind: HeroAccentKind,
        pointCount: Int,
        segmentCount: Int,
        segmentStarts: IntArray,
        segmentEnds: IntArray,
    ): Int {
        var total = 0
        repeat(segmentCount) { index ->
            total += rawSegment(kind, segmentStarts[index], segmentEnds[index])
        }
        return total.coerceAtMost(pointCount.coerceAtLeast(0))
    }

    /**
     * Line pieces between consecutive points, for example 5 for a 6-point arc; the bracket-style
     * kinds count only 2 once a segment has 6 or more points. Fewer than 2 points, or an end
     * before the start, gives 0.
     */
    private fun rawSegment(kind: HeroAccentKind, start: Int, end: Int): Int {
        val points = (end - start).coerceAtLeast(0)
        if (points < 2) return 0
        val divisions = when (kind) {
            HeroAccentKind.ShyBrackets, HeroAccentKind.HuffArcs,
            HeroAccentKind.FlusterBrackets -> if (points >= 6) 2 else points - 1
            else -> points - 1
        }
        return divisions
    }

    /**
     * Heart and ripple are closed outlines and need one extra primitive to join the end back to
     * the start.
     */
    private fun isClosed(kind: HeroAccentKind): Boolean = kind == HeroAccentKind.HeartOutline ||
        kind == HeroAccentKind.BreathRipple
}
