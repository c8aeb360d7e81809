/*
 * Produces the hero body's transform for each frame: translation, rotation and scale, plus a
 * breathing offset and a spring-driven press scale layered on top, written into a
 * MutableHeroBodyTransform. The base pose comes from one of three sources, checked in this order:
 * an active score's keyframes with a decaying carry offset added, a recovery curve back to
 * neutral, or the neutral pose. sample() is the committing path: it records the time, advances the
 * press spring and stores the last pose and its finite-difference velocity. startScore and
 * startRecovery read that stored pose and velocity so that a new motion starts where, and as fast
 * as, the body was already moving. sampleAt() evaluates the same output without advancing that
 * committed state, and all times are nanoseconds on the caller's active clock.
 */
package com.pelvania.mobile.home.hero

/**
 * Every field belongs to this instance and changes only through its methods. Committed velocity is
 * updated only when a sample() time is strictly later than the previous committed one.
 */
class HeroBodyTrack(private val breathConfig: HeroBreathConfig) {
    /**
     * The time of the latest sample(). It is the default time for setPressed and the restart point
     * for the breath fade in forceStatic.
     */
    private var lastActiveNanos = 0L
    private var score: HeroActiveScore? = null

    /**
     * NotStarted means no recovery is running. The duration is kept at 1 or more so that the
     * progress division in sampleRecoveryInto never divides by zero.
     */
    private var recoveryStartedAtNanos = NotStarted
    private var recoveryDurationNanos = 1L
    private var recoveryStartPose: HeroPose = HeroPose.Neutral
    private var recoveryStartVelocityX = 0f
    private var recoveryStartVelocityY = 0f
    private var recoveryStartVelocityRotation = 0f
    private var recoveryStartVelocityScaleX = 0f
    private var recoveryStartVelocityScaleY = 0f

    /**
     * The last committed pose (keyframes plus carry, or recovery), without breath or press. The
     * velocities are in units per second, and startScore and startRecovery hand them into the next
     * motion.
     */
    private var lastSecondaryX = 0f
    private var lastSecondaryY = 0f
    private var lastSecondaryRotation = 0f
    private var lastSecondaryScaleX = 1f
    private var lastSecondaryScaleY = 1f
    private var lastSecondaryVelocityX = 0f
    private var lastSecondaryVelocityY = 0f
    private var lastSecondaryVelocityRotation = 0f
    private var lastSecondaryVelocityScaleX = 0f
    private var lastSecondaryVelocityScaleY = 0f
    private var lastSecondarySampleAtNanos = NotStarted

    /**
     * The carry is the gap between where the body was and the first pose of the new score.
     * applyCarry adds it and decays it to zero over 320 ms, starting with the old velocity, so
     * that switching scores never makes the body jump.
     */
    private var carryStartedAtNanos = NotStarted
    private var carryDurationNanos = 320_000_000L
    private var carryX = 0f
    private var carryY = 0f
    private var carryRotation = 0f
    private var carryScaleX = 0f
    private var carryScaleY = 0f
    private var carryVelocityX = 0f
    private var carryVelocityY = 0f
    private var carryVelocityRotation = 0f
    private var carryVelocityScaleX = 0f
    private var carryVelocityScaleY = 0f

    /**
     * Scratch pose that is rewritten on every evaluation and then read by startScore, the
     * secondary bookkeeping and the output stage.
     */
    private var sampleX = 0f
    private var sampleY = 0f
    private var sampleRotation = 0f
    private var sampleScaleX = 1f
    private var sampleScaleY = 1f

    private var breathY = 0f
    private var breathScaleX = 1f
    private var breathScaleY = 1f

    /**
     * Press spring state. It holds the position and velocity at the last commit, plus the start
     * point of the current move, which samplePress evaluates in closed form from
     * pressStartedAtNanos.
     */
    private var pressScale = 1f
    private var pressVelocity = 0f
    private var pressTarget = 1f
    private var pressStartedAtNanos = 0L
    private var pressStartScale = 1f
    private var pressStartVelocity = 0f

    /**
     * The breath amplitude fades from Start to Target over Duration, beginning at StartedAt.
     * breathIntroStartedAtNanos gates an extra S-curve ramp-in that multiplies the fade.
     */
    private var breathAmplitude = 1f
    private var breathAmplitudeStart = 1f
    private var breathAmplitudeTarget = 1f
    private var breathAmplitudeStartedAt = 0L
    private var breathAmplitudeDuration = 1L
    private var breathIntroStartedAtNanos = 0L
    private var breathStartedAtNanos = 0L

    /**
     * This factor multiplies the translations only; rotation and scale are left as they are.
     */
    private var geometryScaleK = 1f

    fun setGeometryScaleK(next: Float) {
        // Non-finite input falls back to 1, and anything else is clamped to 0.80..1.25.
        geometryScaleK =
            if (next.isFinite()) next.coerceIn(BodyMinScale, BodyMaxScale) else 1f
    }

    fun setGeometryDiameterDp(ddp: Float) {
        // The factor is the diameter divided by 220. For example, 264 dp gives 1.2, while 110 dp
        // gives 0.5, which is clamped to 0.80.
        setGeometryScaleK(ddp / BodyReferenceDdp)
    }

    fun startScore(activeScore: HeroActiveScore) {
        // Samples the new score at elapsed 0 to get its opening pose, then sets the carry to the
        // last committed pose minus that pose. For example, if the last x was 6 and the first
        // keyframe has x 4 with sign -1, the sample is -4 and the carry is 10, so the rendered x
        // still starts at 6.
        sampleBodyInto(
            keyframes = activeScore.score.bodyKeyframes,
            elapsedNanos = 0L,
            sign = activeScore.randomSign,
        )
        carryX = lastSecondaryX - sampleX
        carryY = lastSecondaryY - sampleY
        carryRotation = lastSecondaryRotation - sampleRotation
        carryScaleX = lastSecondaryScaleX - sampleScaleX
        carryScaleY = lastSecondaryScaleY - sampleScaleY
        carryVelocityX = lastSecondaryVelocityX
        carryVelocityY = lastSecondaryVelocityY
        carryVelocityRotation = lastSecondaryVelocityRotation
        carryVelocityScaleX = lastSecondaryVelocityScaleX
        carryVelocityScaleY = lastSecondaryVelocityScaleY
        // If the score starts later than the next sample, applyCarry clamps the elapsed time to 0
        // and the full offset holds until then.
        carryStartedAtNanos = activeScore.startedAtActiveNanos
        score = activeScore
        // An egg score fades breathing to 0.35 and an ordinary score to 0.65. breathAmplitudeTo
        // chooses the fade duration.
        breathAmplitudeTo(
            target = if (activeScore.score.gestureEgg) EggBreathAmplitude else OrdinaryBreathAmplitude,
            activeNanos = activeScore.startedAtActiveNanos,
        )
    }

    fun finishScore(activeNanos: Long) {
        // Does nothing when no score is active, so repeated calls do not restart the amplitude
        // fade.
        if (score == null) return
        score = null
        breathAmplitudeTo(1f, activeNanos)
    }

    fun startRecovery(activeNanos: Long, durationNanos: Long) {
        // Drops the score and starts the recovery from the last committed pose and velocity. The
        // body therefore keeps its current position and motion, then eases to neutral and stops
        // there.
        score = null
        recoveryStartPose = HeroPose(
            xDp = lastSecondaryX,
            yDp = lastSecondaryY,
            rotationDegrees = lastSecondaryRotation,
            scaleX = lastSecondaryScaleX,
            scaleY = lastSecondaryScaleY,
        )
        recoveryStartVelocityX = lastSecondaryVelocityX
        recoveryStartVelocityY = lastSecondaryVelocityY
        recoveryStartVelocityRotation = lastSecondaryVelocityRotation
        recoveryStartVelocityScaleX = lastSecondaryVelocityScaleX
        recoveryStartVelocityScaleY = lastSecondaryVelocityScaleY
        recoveryStartedAtNanos = activeNanos
        recoveryDurationNanos = durationNanos.coerceAtLeast(1L)
        breathAmplitudeTo(1f, activeNanos)
    }

    fun setPressed(pressed: Boolean, activeNanos: Long = lastActiveNanos, gestureEgg: Boolean = false) {
        // Commits the spring at activeNanos first, then rebases the new move on the current scale
        // and velocity, so that changing direction mid-press keeps the motion continuous.
        samplePress(activeNanos, commit = true)
        pressStartScale = pressScale
        pressStartVelocity = pressVelocity
        pressStartedAtNanos = activeNanos
        // Pressing targets 0.995 for an egg gesture and 0.988 otherwise; releasing targets 1.
        pressTarget = if (pressed) {
            if (gestureEgg) EggPressedBodyScale else OrdinaryPressedBodyScale
        } else {
            RestoredBodyScale
        }
    }

    fun forceStatic() {
        // Snaps the body to neutral and clears all motion. Breathing restarts from amplitude 0
        // toward 1 over eggRestoreNanos, and the intro ramp restarts at lastActiveNanos, so the
        // breath fades back in rather than popping.
        score = null
        recoveryStartedAtNanos = NotStarted
        carryStartedAtNanos = NotStarted
        recoveryStartPose = HeroPose.Neutral
        recoveryStartVelocityX = 0f
        recoveryStartVelocityY = 0f
        recoveryStartVelocityRotation = 0f
        recoveryStartVelocityScaleX = 0f
        recoveryStartVelocityScaleY = 0f
        carryX = 0f
        carryY = 0f
        carryRotation = 0f
        carryScaleX = 0f
        carryScaleY = 0f
        carryVelocityX = 0f
        carryVelocityY = 0f
        carryVelocityRotation = 0f
        carryVelocityScaleX = 0f
        carryVelocityScaleY = 0f
        pressScale = RestoredBodyScale
        pressVelocity = 0f
        pressTarget = RestoredBodyScale
        pressStartedAtNanos = 0L
        pressStartScale = RestoredBodyScale
        pressStartVelocity = 0f
        breathAmplitude = 0f
        breathAmplitudeStart = 0f
        breathAmplitudeTarget = 1f
        breathAmplitudeStartedAt = lastActiveNanos
        breathAmplitudeDuration = breathConfig.eggRestoreNanos.coerceAtLeast(1L)
        breathIntroStartedAtNanos = lastActiveNanos
        breathY = 0f
        breathScaleX = 1f
        breathScaleY = 1f
        setSample(HeroPose.Neutral)
        lastSecondaryX = 0f
        lastSecondaryY = 0f
        lastSecondaryRotation = 0f
        lastSecondaryScaleX = 1f
        lastSecondaryScaleY = 1f
        // This also resets lastSecondarySampleAtNanos, so the next sample() computes no velocity
        // across the snap.
        resetSecondaryVelocity()
    }

    fun sample(activeNanos: Long, out: MutableHeroBodyTransform) {
        // The press is advanced before sampleAtInternal so that the pressScale read there is
        // current for this time.
        lastActiveNanos = activeNanos
        samplePress(activeNanos, commit = true)
        sampleAtInternal(activeNanos, out, commitSecondary = true)
    }

    /**
     * A preview that does not touch committed state. It still overwrites the scratch pose and
     * breath fields, but every evaluation recomputes those anyway.
     */
    fun sampleAt(activeNanos: Long, out: MutableHeroBodyTransform) {
        sampleAtInternal(activeNanos, out, commitSecondary = false)
    }

    private fun sampleAtInternal(
        activeNanos: Long,
        out: MutableHeroBodyTransform,
        commitSecondary: Boolean,
    ) {
        // Fade progress in the range 0..1. For example, with a 400 ms duration, 100 ms in gives
        // 0.25.
        val amplitudeProgress =
            ((activeNanos - breathAmplitudeStartedAt).toFloat() / breathAmplitudeDuration.toFloat()).coerceIn(0f, 1f)
        val fadeAmplitude = HeroMotionMath.smoothLerp(
            breathAmplitudeStart,
            breathAmplitudeTarget,
            amplitudeProgress,
        )
        // Only the committed path stores the faded amplitude, and breathAmplitudeTo uses that
        // stored value as the start of the next fade.
        if (commitSecondary) breathAmplitude = fadeAmplitude
        val introProgress =
            ((activeNanos - breathIntroStartedAtNanos).toFloat() / breathConfig.introGainNanos.toFloat()).coerceIn(0f, 1f)
        // This local shadows the field. The fade is scaled by the intro S-curve so that breathing
        // ramps in over introGainNanos after forceStatic.
        val breathAmplitude = fadeAmplitude * HeroMotionMath.sCurve(introProgress)

        val hasRecovery = recoveryStartedAtNanos != NotStarted
        val score = score
        if (score != null) {
            // An active score cancels any pending recovery.
            if (commitSecondary) recoveryStartedAtNanos = NotStarted
            sampleBodyInto(score.score.bodyKeyframes, score.elapsedAt(activeNanos), score.randomSign)
            applyCarry(activeNanos, commit = commitSecondary)
        } else if (hasRecovery) {
            sampleRecoveryInto(activeNanos, commitRecovery = commitSecondary)
        } else {
            setSample(HeroPose.Neutral)
        }

        if (commitSecondary) {
            // The velocity must be computed before the lastSecondary fields are overwritten,
            // because it differences the new sample against the old one.
            updateSecondaryVelocity(activeNanos)
            lastSecondaryX = sampleX
            lastSecondaryY = sampleY
            lastSecondaryRotation = sampleRotation
            lastSecondaryScaleX = sampleScaleX
            lastSecondaryScaleY = sampleScaleY
            lastSecondarySampleAtNanos = activeNanos
        }

        // Breath is computed after the pose is committed, so the handoff pose excludes breathing
        // and press.
        computeLightBreath(activeNanos, breathAmplitude)

        out.translationXDp = sampleX * geometryScaleK
        // The geometry factor also scales the breath offset.
        out.translationYDp = (sampleY + breathY) * geometryScaleK
        out.rotationDegrees = sampleRotation
        // The committed path uses the pressScale that sample() just advanced. The preview
        // evaluates the spring at its own time without storing it.
        val pressedScale = if (commitSecondary) pressScale else samplePress(activeNanos, commit = false)
        out.scaleX = sampleScaleX * breathScaleX * pressedScale
        out.scaleY = sampleScaleY * breathScaleY * pressedScale
    }

    private fun samplePress(activeNanos: Long, commit: Boolean): Float {
        // Times before the press start are treated as elapsed 0.
        val elapsedSeconds = (activeNanos - pressStartedAtNanos).coerceAtLeast(0L).toFloat() / 1_000_000_000f
        // A target below the start scale (pressing) uses response 45; any target at or above it
        // uses 24. For example, a start of 1 and a target of 0.988 gives 45.
        val response = if (pressTarget < pressStartScale) PressResponse else ReleaseResponse
        val nextScale = HeroMotionMath.criticalDampedPosition(
            current = pressStartScale,
            velocity = pressStartVelocity,
            target = pressTarget,
            omega = response,
            dtSeconds = elapsedSeconds,
        )
        // Velocity is stored together with position so that the next setPressed can rebase with
        // continuous velocity.
        if (commit) {
            pressScale = nextScale
            pressVelocity = HeroMotionMath.criticalDampedVelocity(
                current = pressStartScale,
                velocity = pressStartVelocity,
                target = pressTarget,
                omega = response,
                dtSeconds = elapsedSeconds,
            )
        }
        return nextScale
    }

    private fun breathAmplitudeTo(target: Float, activeNanos: Long) {
        // The fade starts from the amplitude stored by the last sample(), not from the value at
        // activeNanos.
        breathAmplitudeStart = breathAmplitude
        val previous = breathAmplitudeStart
        breathAmplitudeTarget = target
        breathAmplitudeStartedAt = activeNanos
        // A shrinking amplitude uses eggReduceNanos; a growing or equal one uses eggRestoreNanos.
        breathAmplitudeDuration = if (target < previous) {
            breathConfig.eggReduceNanos
        } else {
            breathConfig.eggRestoreNanos
        }
    }

    private fun sampleRecoveryInto(activeNanos: Long, commitRecovery: Boolean) {
        val startedAt = recoveryStartedAtNanos
        val duration = recoveryDurationNanos
        // Each channel is a Hermite curve from the start pose and velocity to its rest value: 0
        // for translation and rotation, 1 for scale, with zero end velocity.
        val elapsed = (activeNanos - startedAt).coerceAtLeast(0L).toFloat()
        val elapsedProgress = (elapsed / duration.toFloat()).coerceIn(0f, 1f)
        sampleX = HeroMotionMath.hermite(
            recoveryStartPose.xDp,
            recoveryStartVelocityX,
            0f,
            0f,
            duration / 1_000_000_000f,
            elapsed / 1_000_000_000f,
        )
        sampleY = HeroMotionMath.hermite(
            recoveryStartPose.yDp,
            recoveryStartVelocityY,
            0f,
            0f,
            duration / 1_000_000_000f,
            elapsed / 1_000_000_000f,
        )
        sampleRotation = HeroMotionMath.hermite(
            recoveryStartPose.rotationDegrees,
            recoveryStartVelocityRotation,
            0f,
            0f,
            duration / 1_000_000_000f,
            elapsed / 1_000_000_000f,
        )
        sampleScaleX = HeroMotionMath.hermite(
            recoveryStartPose.scaleX,
            recoveryStartVelocityScaleX,
            RestoredBodyScale,
            0f,
            duration / 1_000_000_000f,
            elapsed / 1_000_000_000f,
        )
        sampleScaleY = HeroMotionMath.hermite(
            recoveryStartPose.scaleY,
            recoveryStartVelocityScaleY,
            RestoredBodyScale,
            0f,
            duration / 1_000_000_000f,
            elapsed / 1_000_000_000f,
        )
        // Only the committing path ends the recovery. After that, the neutral branch takes over.
        if (elapsedProgress >= 1f && commitRecovery) recoveryStartedAtNanos = NotStarted
    }

    private fun computeLightBreath(activeNanos: Long, amplitude: Float) {
        val period = breathConfig.periodNanos
        // floorMod keeps the phase in the range [0,1) even for times before breathStartedAtNanos.
        // Rising takes the first 40% of the period and falling takes the rest.
        val local = floorMod(activeNanos - breathStartedAtNanos, period).toFloat() / period.toFloat()
        val rise = 0.40f
        val y01 = if (local < rise) {
            HeroMotionMath.sCurve(local / rise)
        } else {
            1f - HeroMotionMath.sCurve((local - rise) / (1f - rise))
        }
        // When y01 is 1, center is 0.5. With amplitude 1 that gives breathY -1.2, scaleX 0.99925
        // and scaleY 1.0015: the body rises while it narrows and stretches.
        val center = y01 - 0.5f
        breathY = -2.4f * center * amplitude
        breathScaleX = 1f - 0.0015f * center * amplitude
        breathScaleY = 1f + 0.0030f * center * amplitude
    }

    /**
     * Empty keyframes give neutral, and times at or before the first keyframe give its pose. The
     * scan picks the first segment whose right keyframe time is at or past elapsed, so the
     * keyframes must be sorted by atNanos. Zero velocity at every keyframe makes each segment ease
     * in and out, and sign mirrors only x and rotation.
     */
    private fun sampleBodyInto(keyframes: List<HeroBodyKeyframe>, elapsedNanos: Long, sign: Int) {
        if (keyframes.isEmpty()) {
            setSample(HeroPose.Neutral)
            return
        }
        if (elapsedNanos <= keyframes.first().atNanos) {
            setSampleSigned(keyframes.first().pose, sign)
            return
        }
        for (index in 0 until keyframes.lastIndex) {
            val left = keyframes[index]
            val right = keyframes[index + 1]
            if (elapsedNanos <= right.atNanos) {
                // Keyframes with duplicate times get a duration of 1 ns, so the division never
                // divides by zero.
                val duration = (right.atNanos - left.atNanos).coerceAtLeast(1L)
                val elapsed = elapsedNanos - left.atNanos
                val durationSeconds = duration / 1_000_000_000f
                val elapsedSeconds = elapsed / 1_000_000_000f
                val l = left.pose
                val r = right.pose
                sampleX = HeroMotionMath.hermite(l.xDp * sign, 0f, r.xDp * sign, 0f, durationSeconds, elapsedSeconds)
                sampleY = HeroMotionMath.hermite(l.yDp, 0f, r.yDp, 0f, durationSeconds, elapsedSeconds)
                sampleRotation = HeroMotionMath.hermite(
                    l.rotationDegrees * sign,
                    0f,
                    r.rotationDegrees * sign,
                    0f,
                    durationSeconds,
                    elapsedSeconds,
                )
                sampleScaleX = HeroMotionMath.hermite(l.scaleX, 0f, r.scaleX, 0f, durationSeconds, elapsedSeconds)
                sampleScaleY = HeroMotionMath.hermite(l.scaleY, 0f, r.scaleY, 0f, durationSeconds, elapsedSeconds)
                return
            }
        }
        // Past the last keyframe: hold its pose.
        setSampleSigned(keyframes.last().pose, sign)
    }

    private fun applyCarry(activeNanos: Long, commit: Boolean) {
        val carryStart = carryStartedAtNanos
        if (carryStart == NotStarted) return
        val elapsed = (activeNanos - carryStart).coerceAtLeast(0L).toFloat()
        val carryProgress = (elapsed / carryDurationNanos.toFloat()).coerceIn(0f, 1f)
        // The decaying carry is added on top of the keyframe sample, and it is cleared once
        // complete on the committing path.
        sampleX += HeroMotionMath.hermite(carryX, carryVelocityX, 0f, 0f, carryDurationNanos / 1_000_000_000f, elapsed / 1_000_000_000f)
        sampleY += HeroMotionMath.hermite(carryY, carryVelocityY, 0f, 0f, carryDurationNanos / 1_000_000_000f, elapsed / 1_000_000_000f)
        sampleRotation += HeroMotionMath.hermite(carryRotation, carryVelocityRotation, 0f, 0f, carryDurationNanos / 1_000_000_000f, elapsed / 1_000_000_000f)
        sampleScaleX += HeroMotionMath.hermite(carryScaleX, carryVelocityScaleX, 0f, 0f, carryDurationNanos / 1_000_000_000f, elapsed / 1_000_000_000f)
        sampleScaleY += HeroMotionMath.hermite(carryScaleY, carryVelocityScaleY, 0f, 0f, carryDurationNanos / 1_000_000_000f, elapsed / 1_000_000_000f)
        if (carryProgress >= 1f && commit) carryStartedAtNanos = NotStarted
    }

    private fun updateSecondaryVelocity(activeNanos: Long) {
        val previousActiveNanos = lastSecondarySampleAtNanos
        if (previousActiveNanos == NotStarted || activeNanos <= previousActiveNanos) return
        // The velocity is a finite difference per second. For example, x moving from 2 to 2.5 over
        // 16 ms gives 31.25 dp/s.
        val dt = (activeNanos - previousActiveNanos).toFloat() / 1_000_000_000f
        lastSecondaryVelocityX = (sampleX - lastSecondaryX) / dt
        lastSecondaryVelocityY = (sampleY - lastSecondaryY) / dt
        lastSecondaryVelocityRotation = (sampleRotation - lastSecondaryRotation) / dt
        lastSecondaryVelocityScaleX = (sampleScaleX - lastSecondaryScaleX) / dt
        lastSecondaryVelocityScaleY = (sampleScaleY - lastSecondaryScaleY) / dt
    }

    private fun resetSecondaryVelocity() {
        lastSecondaryVelocityX = 0f
        lastSecondaryVelocityY = 0f
        lastSecondaryVelocityRotation = 0f
        lastSecondaryVelocityScaleX = 0f
        lastSecondaryVelocityScaleY = 0f
        lastSecondarySampleAtNanos = NotStarted
    }

    private fun setSample(pose: HeroPose) {
        sampleX = pose.xDp
        sampleY = pose.yDp
        sampleRotation = pose.rotationDegrees
        sampleScaleX = pose.scaleX
        sampleScaleY = pose.scaleY
    }

    /**
     * Mirrors x and rotation by sign, leaving y and both scales unchanged.
     */
    private fun setSampleSigned(pose: HeroPose, sign: Int) {
        sampleX = pose.xDp * sign
        sampleY = pose.yDp
        sampleRotation = pose.rotationDegrees * sign
        sampleScaleX = pose.scaleX
        sampleScaleY = pose.scaleY
    }

    private fun floorMod(dividend: Long, modulus: Long): Long {
        // The Long remainder keeps the dividend's sign, so a negative result is shifted up. For
        // example, -3 mod 10 gives -3, which becomes 7.
        val result = dividend % modulus
        return if (result < 0L) result + modulus else result
    }

    private companion object {
        /**
         * Sentinel timestamp meaning that the timer is not running.
         */
        private const val NotStarted = Long.MIN_VALUE
        const val BodyReferenceDdp = 220f
        const val BodyMinScale = 0.80f
        const val BodyMaxScale = 1.25f
        const val EggBreathAmplitude = 0.35f
        const val OrdinaryBreathAmplitude = 0.65f
        private const val EggPressedBodyScale = 0.995f
        private const val OrdinaryPressedBodyScale = 0.988f
        private const val RestoredBodyScale = 1f
        /**
         * The spring stiffness values: a larger value settles faster, so pressing responds faster
         * than releasing.
         */
        private const val PressResponse = 45f
        private const val ReleaseResponse = 24f
    }
}
