/*
 * Start, peak, hold-end and end times plus peak alpha and ARGB color.
 */
package com.pelvania.mobile.home.hero

data class HeroAtmosphereCue(
    val startNanos: Long,
    val peakNanos: Long,
    val holdEndNanos: Long,
    val endNanos: Long,
    val peakAlpha: Float,
    val colorArgb: Int = 0x33FFD58A,
)
