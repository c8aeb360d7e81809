/*
 * Gaze timing bounds in nanoseconds: a uniform range for the first glance, then a triangular
 * min/mode/max for later glances.
 */
package com.pelvania.mobile.home.hero

data class HeroGazeConfig(
    val firstMinNanos: Long = 6 * 1_000_000_000L,
    val firstMaxNanos: Long = 11 * 1_000_000_000L,
    val nextMinNanos: Long = 8 * 1_000_000_000L,
    val nextModeNanos: Long = 12 * 1_000_000_000L,
    val nextMaxNanos: Long = 18 * 1_000_000_000L,
)
