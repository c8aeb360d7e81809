/*
 * Describes one timed accent cue by its start, lifetime and peak alpha, with defaults for
 * placement and color.
 */
package com.pelvania.mobile.home.hero

/**
 * lowPeakAlpha defaults to peakAlpha, so the two differ only when lowPeakAlpha is passed
 * explicitly.
 */
data class HeroAccentCueSpec(
    val cueId: Long,
    val kind: HeroAccentKind,
    val atNanos: Long,
    val lifetimeNanos: Long,
    val peakAlpha: Float,
    val anchor: HeroAnchor = HeroAnchor.BodyCenter,
    val depth: HeroParticleDepth = HeroParticleDepth.Back,
    val attached: Boolean = true,
    val lowEnabled: Boolean = true,
    val priority: Int = 0,
    val side: Int = 0,
    val lowPeakAlpha: Float = peakAlpha,
    val colorArgb: Int = 0xFFFFD05C.toInt()
)
