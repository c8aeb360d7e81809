package com.pelvania.mobile.home.hero

/**
 * Motion plan for a hero particle. All distances are fraction-of-d.
 */
sealed class HeroParticleMotion {

    /**
     * Ballistic scatter: an initial velocity plus a vertical acceleration.
     */
    data class Ballistic(
        val vxDPerSecond: Float,
        val vyDPerSecond: Float,
        val ayDPerSecondSquared: Float,
    ) : HeroParticleMotion()

    /** Cubic Bezier drift through three control points. */
    data class CubicDrift(
        val p1XD: Float,
        val p1YD: Float,
        val p2XD: Float,
        val p2YD: Float,
        val p3XD: Float,
        val p3YD: Float,
    ) : HeroParticleMotion()

    /** Elliptical orbit; phaseDeg is the rotation offset. */
    data class AttachedOrbit(
        val phaseDeg: Float,
        val radiusXD: Float = 0.38f,
        val radiusYD: Float = 0.10f,
        val turns: Float = 0.65f,
    ) : HeroParticleMotion()

    /** Upward drift with sine swing. */
    data class FloatUp(
        val vxDPerSecond: Float,
        val vyDPerSecond: Float,
        val amplitudeD: Float = 0.018f,
        val periodSeconds: Float = 1.6f,
        val phaseRadians: Float = 0f,
    ) : HeroParticleMotion()

    /** Ray outward at angleDeg over distanceD. */
    data class EaseOutRay(val angleDeg: Float, val distanceD: Float) : HeroParticleMotion()
}
