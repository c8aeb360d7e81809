/*
 * Float helpers for easing, interpolation and damped motion, with unit inputs clamped to 0..1. The
 * easing curves feed lerp through smoothLerp, and hermite and the critically damped pair compute
 * positions and velocities over time.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

object HeroMotionMath {
    const val Tau = (PI * 2.0).toFloat()
    private const val SpringDampingRatio = 0.82f
    private const val SpringAngularFrequency = 7.5f

    fun clamp01(value: Float): Float = value.coerceIn(0f, 1f)

    fun sCurve(unit: Float): Float {
        val value = clamp01(unit)
        // This is 6t^5 - 15t^4 + 10t^3 in Horner form, with zero slope and curvature at both ends;
        // for example, 0.25 maps to about 0.104 and 0.5 maps to 0.5.
        return value * value * value * (value * (value * 6f - 15f) + 10f)
    }

    fun lerp(start: Float, end: Float, unit: Float): Float =
        start + (end - start) * clamp01(unit)

    fun smoothLerp(start: Float, end: Float, unit: Float): Float =
        lerp(start, end, sCurve(unit))

    // Underdamped spring step response, rescaled so that unit 1 maps to 1.
    fun springProgress(
        unit: Float,
        angularFrequency: Float = SpringAngularFrequency,
    ): Float {
        val value = clamp01(unit)
        // The endpoints, or a frequency that is non-finite or not positive, skip the spring and
        // fall back to a linear ramp.
        if (value <= 0f || value >= 1f || !angularFrequency.isFinite() || angularFrequency <= 0f) {
            return value
        }
        val dampingRatio = SpringDampingRatio
        val dampedFrequency =
            angularFrequency * sqrt(1f - dampingRatio * dampingRatio)
        val c2 = dampingRatio * angularFrequency / dampedFrequency
        val exponentialRate = -dampingRatio * angularFrequency
        fun normalized(time: Float): Float {
            val envelope = kotlin.math.exp(exponentialRate * time)
            return 1f - envelope * (
                cos(dampedFrequency * time) +
                    c2 * sin(dampedFrequency * time)
                )
        }
        // The 0.001 floor keeps the divisor away from zero, and the final clamp limits overshoot
        // to 0.04 on either side.
        val endValue = normalized(1f).coerceAtLeast(0.001f)
        return (normalized(value) / endValue).coerceIn(-0.04f, 1.04f)
    }

    fun hermite(
        p0: Float,
        v0: Float,
        p1: Float,
        v1: Float,
        durationSeconds: Float,
        elapsedSeconds: Float,
    ): Float {
        // Velocities are scaled by the duration because the basis uses normalized t; any elapsed
        // time past the duration holds at p1.
        if (durationSeconds <= 0f) return p1
        val t = clamp01(elapsedSeconds / durationSeconds)
        val t2 = t * t
        val t3 = t2 * t
        return (2f * t3 - 3f * t2 + 1f) * p0 +
            (t3 - 2f * t2 + t) * durationSeconds * v0 +
            (-2f * t3 + 3f * t2) * p1 +
            (t3 - t2) * durationSeconds * v1
    }

    fun criticalDampedPosition(
        current: Float,
        velocity: Float,
        target: Float,
        omega: Float,
        dtSeconds: Float,
    ): Float {
        if (dtSeconds <= 0f) return current
        val displacement = current - target
        // This closed-form critically damped step stays stable for any dt; a dt of zero or less
        // returns current unchanged.
        return target + exp(-omega * dtSeconds) *
            (displacement + (velocity + omega * displacement) * dtSeconds)
    }

    fun criticalDampedVelocity(
        current: Float,
        velocity: Float,
        target: Float,
        omega: Float,
        dtSeconds: Float,
    ): Float {
        if (dtSeconds <= 0f) return velocity
        val displacement = current - target
        // This is the time derivative of the position formula, so both calls need the same
        // pre-step current and velocity.
        return exp(-omega * dtSeconds) *
            (velocity - omega * (velocity + omega * displacement) * dtSeconds)
    }

    fun finite(value: Float): Boolean = value.isFinite()

    /**
     * Clamps value to -limit..limit; with limit 2, 5 becomes 2 and -3 becomes -2.
     */
    fun shortestSignedMagnitude(value: Float, limit: Float): Float =
        minOf(limit, maxOf(-limit, value))

    fun rotate(point: HeroPoint, degrees: Float): HeroPoint {
        val radians = Math.toRadians(degrees.toDouble())
        val c = cos(radians).toFloat()
        val s = sin(radians).toFloat()
        // Applies a 2D rotation matrix; (1, 0) rotated by 90 degrees gives roughly (0, 1).
        return HeroPoint(point.x * c - point.y * s, point.x * s + point.y * c)
    }

    fun nearlyEqual(a: Float, b: Float, tolerance: Float = 0.0001f): Boolean =
        abs(a - b) <= tolerance
}
