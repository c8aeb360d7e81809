/*
 * Groups four nanosecond durations, each with a default; the period defaults to 5.4 s.
 */
package com.pelvania.mobile.home.hero

data class HeroBreathConfig(
    val periodNanos: Long = 5_400_000_000L,
    val introGainNanos: Long = 320_000_000L,
    val eggReduceNanos: Long = 120_000_000L,
    val eggRestoreNanos: Long = 240_000_000L,
)
