package com.pelvania.mobile.home.hero

/**
 * Tuning constants for the Hero; each name carries its unit.
 */
object HeroPresentationConfig {
    /** Upper bounds for how far the whole Hero follows the gaze. */
    const val GazeBodyFollowMaxRotationDegrees = 0.75f
    const val GazeBodyFollowMaxXDp = 1.1f

    /** Downward offset applied to the Hero, in dp. */
    const val HeroVerticalOffsetDp = 20f

    /** Mouth offset in face pixels. */
    const val MouthOffsetFacePx = 10f
}
