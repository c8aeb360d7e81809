/*
 * Default settle tuning: a commit fraction, a minimum fling speed in px/s, and a 100 to 280 ms
 * duration range.
 */
package com.pelvania.mobile.swipeback

data class SwipeBackSettleConfig(
    val commitFraction: Float = 0.35f,
    val minFlingVelocityPxPerSecond: Float = 900f,
    val minSettleDurationMs: Long = 100L,
    val maxSettleDurationMs: Long = 280L,
)
