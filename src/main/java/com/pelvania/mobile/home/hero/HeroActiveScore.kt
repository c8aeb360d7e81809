/*
 * Tracks one playing score on an active-time clock; its end is start plus presentation duration,
 * which defaults to the score's own duration.
 */
package com.pelvania.mobile.home.hero

import kotlin.ranges.coerceAtLeast

data class HeroActiveScore(
    val score: BehaviorScore,
    val instanceId: Long,
    val startedAtActiveNanos: Long,
    val randomSign: Int,
    val presentationDurationNanos: Long = score.durationNanos,
    val expressionVariantIndex: Int = -1,
) {
    val actionEndActiveNanos: Long
        get() = startedAtActiveNanos + presentationDurationNanos

    /**
     * Keeps the end fixed: start 100 with duration 50 ends at 150, so shifting to 130 leaves 20,
     * and shifting to 160 leaves 0.
     */
    fun shiftedToStart(newStartedAtActiveNanos: Long): HeroActiveScore =
        copy(
            startedAtActiveNanos = newStartedAtActiveNanos,
            presentationDurationNanos = (actionEndActiveNanos - newStartedAtActiveNanos).coerceAtLeast(0L),
        )

    fun elapsedAt(activeNanos: Long): Long =
        (activeNanos - startedAtActiveNanos).coerceAtLeast(0L)
}
