/*
 * Pairs a time with an optional eye mode target.
 */
package com.pelvania.mobile.home.hero

data class HeroBlinkCue(
    val atNanos: Long,
    val targetEyeMode: HeroEyeMode? = null,
)
