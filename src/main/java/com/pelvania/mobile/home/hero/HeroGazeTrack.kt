/*
 * Drives a recurring sideways eye glance from an active-time clock. advance starts a glance once
 * the previous one has completed and its scheduled time has passed, then samples a piecewise
 * move/hold/return curve, publishes the sample and adds it to the shared gaze output. cancel
 * snapshots the sampled position and velocity so that later samples follow a Hermite return. Every
 * sample goes into the shared sampled* scratch fields, so addBodyFollowAt overwrites them, and
 * only current* keeps what advance last published. forceStatic parks the track until reschedule is
 * called.
 */
package com.pelvania.mobile.home.hero

/**
 * Glance state。move 100ms、hold 850ms、return 140ms，身体以 70ms 延迟跟随眼珠。
 * 新 glance 只在上一轮完成后开始。
 *
 * cancel 后眼珠从当前位置与速度平滑返回原点。
 */
class HeroGazeTrack(
    private val config: HeroGazeConfig,
    private val random: HeroRandom,
) {
    var currentXEyeWidths: Float = 0f
        private set
    var currentYEyeHeights: Float = 0f
        private set
    var currentVelocityX: Float = 0f
        private set
    var currentVelocityY: Float = 0f
        private set

    private var nextGlanceAt = 0L
    private var startedAt = Long.MIN_VALUE
    private var cancelledAt = Long.MIN_VALUE
    private var returnX = 0f
    private var returnY = 0f
    private var returnVelocityX = 0f
    private var returnVelocityY = 0f
    private var sampledX = 0f
    private var sampledY = 0f
    private var sampledVelocityX = 0f
    private var sampledVelocityY = 0f
    private var targetX = 0f
    private var targetY = 0f
    private var lastDirection = 0
    private var completed = true

    init { reschedule(0L) }

    fun cancel(activeNanos: Long) {
        // Ignored when idle or already returning, so a repeated cancel never re-snapshots
        // mid-return.
        if (completed || cancelledAt != Long.MIN_VALUE) return
        sampleAt(activeNanos)
        // Snapshot taken while cancelledAt is still unset, so sampleAt evaluates the forward curve
        // rather than the return.
        returnX = sampledX; returnY = sampledY; returnVelocityX = sampledVelocityX; returnVelocityY = sampledVelocityY
        cancelledAt = activeNanos
    }

    fun forceStatic() { startedAt = Long.MIN_VALUE; cancelledAt = Long.MIN_VALUE; completed = true; currentXEyeWidths = 0f; currentYEyeHeights = 0f; currentVelocityX = 0f; currentVelocityY = 0f; nextGlanceAt = Long.MAX_VALUE }
    fun reschedule(activeNanos: Long) { nextGlanceAt = activeNanos + random.nextLongRange(HeroRandomStream.Gaze, config.firstMinNanos, config.firstMaxNanos) }

    fun advance(activeNanos: Long, blockedByBehavior: Boolean, out: MutableHeroGaze) {
        if (blockedByBehavior) cancel(activeNanos)
        if (!blockedByBehavior && completed && activeNanos >= nextGlanceAt) beginGlance(activeNanos)
        sampleAt(activeNanos)
        currentXEyeWidths = sampledX; currentYEyeHeights = sampledY; currentVelocityX = sampledVelocityX; currentVelocityY = sampledVelocityY
        // Blocked frames add nothing to out, though current* is still updated for the return.
        if (!blockedByBehavior) { out.xEyeWidths += sampledX; out.yEyeHeights += sampledY }
        if (!completed) {
            // Example: start at 5 s uncancelled ends at 6.09 s; a cancel at 5.5 s ends at 5.64 s.
            val end = if (cancelledAt != Long.MIN_VALUE) cancelledAt + ReturnNanos else startedAt + TotalNanos
            if (activeNanos >= end) { completed = true
                // Scheduled from the computed end rather than activeNanos, so a late frame does
                // not push the next glance back.
                nextGlanceAt = end + random.nextTriangular(HeroRandomStream.Gaze, config.nextMinNanos, config.nextModeNanos, config.nextMaxNanos)
            }
        }
    }

    fun addBodyFollowAt(activeNanos: Long, out: MutableHeroBodyTransform) {
        // Samples 70 ms in the past; x = 0.2 gives 1 dp of shift and about 0.68 degrees of
        // rotation.
        sampleAt(activeNanos - BodyLagNanos)
        out.translationXDp += sampledX * 5f
        out.rotationDegrees += sampledX * 3.409091f
    }

    private fun beginGlance(activeNanos: Long) {
        // The first glance picks a random side; later glances keep the previous side only when the
        // unit draw is below the threshold, and otherwise flip.
        lastDirection = if (lastDirection == 0) random.nextSigned(HeroRandomStream.Gaze) else if (random.nextUnit(HeroRandomStream.Gaze) < 0.35483873f) lastDirection else -lastDirection
        targetX = lastDirection * HeroMotionMath.lerp(0.14f, 0.22f, random.nextUnit(HeroRandomStream.Gaze))
        targetY = HeroMotionMath.lerp(-0.04f, 0.04f, random.nextUnit(HeroRandomStream.Gaze))
        // Clearing cancelledAt makes the new glance follow the forward curve.
        startedAt = activeNanos; cancelledAt = Long.MIN_VALUE; completed = false
    }

    private fun sampleAt(activeNanos: Long) {
        sampledX = 0f; sampledY = 0f; sampledVelocityX = 0f; sampledVelocityY = 0f
        // Because of <=, a sample exactly at startedAt stays zero.
        if (startedAt == Long.MIN_VALUE || activeNanos <= startedAt) return
        if (cancelledAt != Long.MIN_VALUE && activeNanos >= cancelledAt) {
            // The return runs in seconds, and past 0.14 s the eye rests at the origin with zero
            // velocity.
            val t = (activeNanos - cancelledAt).toFloat() / 1e9f; if (t >= 0.14f) return
            sampledX = HeroMotionMath.hermite(returnX, returnVelocityX, 0f, 0f, 0.14f, t)
            sampledY = HeroMotionMath.hermite(returnY, returnVelocityY, 0f, 0f, 0.14f, t)
            sampledVelocityX = returnDerivative(returnX, returnVelocityX, t)
            sampledVelocityY = returnDerivative(returnY, returnVelocityY, t)
            return
        }
        val elapsed = activeNanos - startedAt
        if (elapsed < MoveNanos) {
            // Dividing by 0.1 s turns the per-progress slope into per-second velocity; at 50 ms, r
            // = 0.5 and dp = 1.875 / 0.1 = 18.75.
            val r = elapsed.toFloat() / 1e8f; val p = HeroMotionMath.sCurve(r); val dp = sDerivative(r) / 0.1f
            sampledX = targetX * p; sampledY = targetY * p; sampledVelocityX = targetX * dp; sampledVelocityY = targetY * dp
        } else if (elapsed < MoveNanos + HoldNanos) {
            sampledX = targetX; sampledY = targetY
        } else if (elapsed < TotalNanos) {
            val r = (elapsed - MoveNanos - HoldNanos).toFloat() / ReturnNanos; val p = 1f - HeroMotionMath.sCurve(r); val dp = -sDerivative(r) / 0.14f
            sampledX = targetX * p; sampledY = targetY * p; sampledVelocityX = targetX * dp; sampledVelocityY = targetY * dp
        }
    }

    // 返回段 Hermite 曲线（终点位置与速度为 0）对时间的导数。
    private fun returnDerivative(position: Float, velocity: Float, seconds: Float): Float {
        // Clamped so that callers outside the window get an end-point slope.
        val u = (seconds / 0.14f).coerceIn(0f, 1f)
        // At u = 0 this returns the snapshot velocity, and at u = 1 it returns zero, so the return
        // joins both ends without a jump.
        return (6f * u * u - 6f * u) * position / 0.14f + (3f * u * u - 4f * u + 1f) * velocity
    }

    /**
     * 30u²(1−u)² is zero at both ends, so each move starts and stops at rest.
     */
    private fun sDerivative(u: Float): Float { val r = 1f - u; return 30f * u * u * r * r }

    private companion object {
        const val MoveNanos = 100_000_000L
        const val HoldNanos = 850_000_000L
        const val ReturnNanos = 140_000_000L
        const val TotalNanos = MoveNanos + HoldNanos + ReturnNanos
        const val BodyLagNanos = 70_000_000L
    }
}
