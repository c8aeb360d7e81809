/*
 * Default blink timings in nanoseconds: how long closing, staying shut and opening take, the range
 * of gaps between spontaneous blinks, and the chance and gap of a double blink.
 */
package com.pelvania.mobile.home.hero

data class HeroBlinkConfig(
    val closeNanos: Long = 70_000_000L,
    val closedNanos: Long = 25_000_000L,
    val openNanos: Long = 125_000_000L,
    val spontaneousMinNanos: Long = 2_800_000_000L,
    val spontaneousModeNanos: Long = 4_200_000_000L,
    val spontaneousMaxNanos: Long = 6_400_000_000L,
    val doubleBlinkProbability: Float = 0.08f,
    val doubleBlinkMinGapNanos: Long = 100_000_000L,
    val doubleBlinkMaxGapNanos: Long = 160_000_000L,
)
