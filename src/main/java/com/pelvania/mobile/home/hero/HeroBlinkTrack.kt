/*
 * Moves an eyelid closure value through an Idle, Closing, Closed, Opening cycle, one advance call
 * per frame on the caller's active clock. A blink starts either when requestBlink asks for one or
 * when the scheduled spontaneous time passes. A requested eye mode is applied only during Closed.
 * Opening waits until onClosedFrameDrawn returns the receipt token that Closed handed out. Callers
 * with a nonzero owner id can then use openingProgress and isEyeTopologyReady to see when their
 * committed mode has opened.
 */
package com.pelvania.mobile.home.hero

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

class HeroBlinkTrack(
    private val config: HeroBlinkConfig,
    private val random: HeroRandom,
) {
    /**
     * 0 is fully open and 1 is fully shut. While braking, Closing can dip below its starting
     * value, but never below half of it.
     */
    var currentClosure: Float = 0f
        private set
    var currentEyeMode: HeroEyeMode = HeroEyeMode.Normal
        private set
    /**
     * This is nonzero only while Closed, and the renderer passes it back once the shut frame is on
     * screen.
     */
    val closedFrameReceiptToken: Long
        get() = if (phase == Phase.Closed) pendingClosedReceiptToken else 0L
    val closedFrameReceiptOwnerInstanceId: Long
        get() = if (phase == Phase.Closed) pendingOwnerInstanceId else 0L
    var lastOpeningStartedAtActiveNanos: Long = Long.MIN_VALUE
        private set

    private var phase = Phase.Idle
    private var phaseStartedAtNanos = 0L
    private var closingFrom = 0f
    private var closureVelocity = 0f
    private var brakingVelocity = 0f
    private var brakingNanos = 0L
    private var closeDurationNanos = config.closeNanos
    private var closedDurationNanos = config.closedNanos
    private var openDurationNanos = config.openNanos
    private var closedUntilNanos = 0L
    private var nextSpontaneousAtNanos = Long.MAX_VALUE
    private var spontaneous = false
    private var secondOfDouble = false
    private var pendingEyeMode: HeroEyeMode? = null
    private var pendingOwnerInstanceId = 0L
    private var committedOwnerInstanceId = 0L
    private var committedAtActiveNanos = Long.MIN_VALUE
    private var openingOwnerInstanceId = 0L
    /**
     * Tokens start at 1 and go up by one for each finished closing, so 0 always means there is no
     * token.
     */
    private var nextClosedReceiptToken = 1L
    private var pendingClosedReceiptToken = 0L
    private var acknowledgedClosedReceiptToken = 0L
    /**
     * Only a matching onClosedFrameDrawn sets this, and without it the track stays Closed however
     * long advance keeps being called.
     */
    private var closedFramePresented = false

    init {
        reschedule(0L)
    }

    // The eye may only start opening once the renderer confirms a fully closed frame was drawn.
    fun onClosedFrameDrawn(ownerInstanceId: Long, receiptToken: Long): Boolean {
        // Rejects a stale token from an earlier blink, a token from a different owner, and any
        // call made outside Closed.
        if (
            phase != Phase.Closed ||
            receiptToken == 0L ||
            receiptToken != pendingClosedReceiptToken ||
            ownerInstanceId != pendingOwnerInstanceId
        ) {
            return false
        }
        acknowledgedClosedReceiptToken = receiptToken
        closedFramePresented = true
        return true
    }

    fun onClosedFrameDrawn(receiptToken: Long): Boolean =
        onClosedFrameDrawn(ownerInstanceId = closedFrameReceiptOwnerInstanceId, receiptToken = receiptToken)

    fun hasCommittedTarget(ownerInstanceId: Long): Boolean =
        ownerInstanceId != 0L && committedOwnerInstanceId == ownerInstanceId

    /**
     * Returns 0 unless this owner's mode was committed. Otherwise it gives the eased opening
     * fraction while that owner's blink opens, 1 once Idle, and 0 in any other phase, including a
     * later blink's Closing.
     */
    fun openingProgress(ownerInstanceId: Long, activeNanos: Long): Float {
        if (!hasCommittedTarget(ownerInstanceId)) return 0f
        return when {
            phase == Phase.Opening && openingOwnerInstanceId == ownerInstanceId ->
                HeroMotionMath.sCurve(
                    ((activeNanos - phaseStartedAtNanos).toFloat() / openDurationNanos.toFloat())
                        .coerceIn(0f, 1f),
                )
            phase == Phase.Idle -> 1f
            else -> 0f
        }
    }

    fun isEyeTopologyReady(
        ownerInstanceId: Long,
        activeNanos: Long,
        minOpeningProgress: Float = 0.60f,
    ): Boolean =
        hasCommittedTarget(ownerInstanceId) &&
            openingProgress(ownerInstanceId, activeNanos) >= minOpeningProgress.coerceIn(0f, 1f)

    /**
     * A blink starts only from Idle or Opening. During Closing or Closed the current blink goes on
     * and simply picks up the new target.
     */
    fun requestBlink(
        activeNanos: Long,
        ownerInstanceId: Long,
        targetEyeMode: HeroEyeMode? = null,
        expressive: Boolean = false,
    ) {
        // A null target leaves an earlier pending mode in place, while a new target replaces both
        // the pending mode and its owner.
        if (targetEyeMode != null) {
            pendingEyeMode = targetEyeMode
            pendingOwnerInstanceId = ownerInstanceId
        }
        spontaneous = false
        secondOfDouble = false
        if (phase == Phase.Idle || phase == Phase.Opening) {
            beginClosing(activeNanos, randomize = false)
            if (expressive) {
                closeDurationNanos = 110_000_000L
                openDurationNanos = 180_000_000L
            }
        }
    }

    /**
     * This drops only a target that has not been applied yet; a mode already committed in Closed
     * stays.
     */
    fun cancelFutureRequest(ownerInstanceId: Long) {
        if (pendingOwnerInstanceId == ownerInstanceId) {
            pendingEyeMode = null
            pendingOwnerInstanceId = 0L
        }
    }

    /**
     * presentedFrameIntervalNanos lengthens the time the eye is held shut when frames are slow.
     * The result goes into out as the eye mode and the closure clamped to 0..1.
     */
    fun advance(
        activeNanos: Long,
        presentedFrameIntervalNanos: Long,
        out: MutableHeroFace,
        spontaneousAllowed: Boolean = true,
    ) {
        if (phase == Phase.Idle && spontaneousAllowed && activeNanos >= nextSpontaneousAtNanos) {
            spontaneous = true
            beginClosing(activeNanos, randomize = true)
        }
        when (phase) {
            Phase.Idle -> {
                currentClosure = 0f
                closureVelocity = 0f
            }
            Phase.Closing -> {
                val elapsed = (activeNanos - phaseStartedAtNanos).coerceAtLeast(0L)
                // Braking follows the velocity v(1−u)², and integrating it gives the closure
                // formula below, which adds v·T/3 over the whole braking time. Example:
                // closingFrom 0.5 and v −10/s give T clamped to 20 ms, so closure eases to about
                // 0.433.
                if (brakingNanos > 0L && elapsed < brakingNanos) {
                    // Decelerate the leftover opening velocity to zero before closing again.
                    val u = elapsed.toFloat() / brakingNanos.toFloat()
                    currentClosure =
                        closingFrom +
                            brakingVelocity * (brakingNanos / 1_000_000_000f) *
                            (u - u * u + u * u * u / 3f)
                    closureVelocity = brakingVelocity * (1f - u) * (1f - u)
                } else {
                    // Closing picks up where braking ended and covers the rest of the way to 1 in
                    // the remaining close time.
                    val brakingDistance =
                        closingFrom + brakingVelocity * (brakingNanos / 1_000_000_000f) / 3f
                    val travelDuration = (closeDurationNanos - brakingNanos).coerceAtLeast(1L)
                    val u = ((elapsed - brakingNanos).toFloat() / travelDuration.toFloat())
                        .coerceIn(0f, 1f)
                    currentClosure = brakingDistance + (1f - brakingDistance) * HeroMotionMath.sCurve(u)
                    closureVelocity =
                        (1f - brakingDistance) * sCurveDerivative(u) * 1_000_000_000f /
                            travelDuration.toFloat()
                }
                // Closing ends on elapsed time, so a late frame jumps straight to fully shut and
                // issues a new token.
                if (elapsed >= closeDurationNanos) {
                    currentClosure = 1f
                    closureVelocity = 0f
                    phase = Phase.Closed
                    closedFramePresented = false
                    pendingClosedReceiptToken = nextClosedReceiptToken++
                    val geometryHold =
                        maxOf(
                            closedDurationNanos,
                            presentedFrameIntervalNanos.coerceAtLeast(0L) * 3L / 2L,
                        ).coerceAtMost(closedDurationNanos + 100_000_000L)
                    closedUntilNanos = phaseStartedAtNanos + closeDurationNanos + geometryHold
                }
            }
            Phase.Closed -> {
                currentClosure = 1f
                closureVelocity = 0f
                if (closedFramePresented) {
                    pendingEyeMode?.let {
                        currentEyeMode = it
                        // A target with owner 0 still changes the mode but commits nothing for
                        // openingProgress.
                        if (pendingOwnerInstanceId != 0L) {
                            committedOwnerInstanceId = pendingOwnerInstanceId
                            committedAtActiveNanos = activeNanos
                            openingOwnerInstanceId = pendingOwnerInstanceId
                        }
                    }
                    pendingEyeMode = null
                    pendingOwnerInstanceId = 0L
                    // The mode is applied on the first acknowledged advance, even if opening must
                    // still wait for closedUntilNanos.
                    if (activeNanos >= closedUntilNanos) {
                        phase = Phase.Opening
                        phaseStartedAtNanos = activeNanos
                        lastOpeningStartedAtActiveNanos = activeNanos
                        pendingClosedReceiptToken = 0L
                    }
                }
            }
            Phase.Opening -> {
                val elapsed = (activeNanos - phaseStartedAtNanos).coerceAtLeast(0L)
                val progress = (elapsed.toFloat() / openDurationNanos.toFloat()).coerceIn(0f, 1f)
                currentClosure = 1f - HeroMotionMath.sCurve(progress)
                closureVelocity = -sCurveDerivative(progress) * 1_000_000_000f / openDurationNanos
                if (elapsed >= openDurationNanos) {
                    phase = Phase.Idle
                    currentClosure = 0f
                    // A first spontaneous blink may be followed by a second one, with probability
                    // doubleBlinkProbability, after a gap drawn from the double-blink gap bounds.
                    // Once that second blink opens, the track reschedules as usual.
                    if (spontaneous && !secondOfDouble && random.nextUnit(HeroRandomStream.Blink) < config.doubleBlinkProbability) {
                        secondOfDouble = true
                        nextSpontaneousAtNanos = activeNanos + random.nextLongRange(
                            HeroRandomStream.Blink,
                            config.doubleBlinkMinGapNanos,
                            config.doubleBlinkMaxGapNanos,
                        )
                    } else {
                        reschedule(activeNanos)
                    }
                }
            }
        }
        out.eyeMode = currentEyeMode
        out.blinkClosure = currentClosure.coerceIn(0f, 1f)
    }

    /**
     * Snaps to open Normal eyes and drops every target and commitment. Spontaneous blinks stay off
     * until reschedule is called.
     */
    fun forceStatic() {
        phase = Phase.Idle
        currentClosure = 0f
        closureVelocity = 0f
        currentEyeMode = HeroEyeMode.Normal
        pendingEyeMode = null
        pendingOwnerInstanceId = 0L
        spontaneous = false
        secondOfDouble = false
        nextSpontaneousAtNanos = Long.MAX_VALUE
        lastOpeningStartedAtActiveNanos = Long.MIN_VALUE
        pendingClosedReceiptToken = 0L
        acknowledgedClosedReceiptToken = 0L
        committedOwnerInstanceId = 0L
        committedAtActiveNanos = Long.MIN_VALUE
        openingOwnerInstanceId = 0L
    }

    /**
     * Draws the next spontaneous gap with nextTriangular from the configured min, mode and max,
     * and clears the double-blink state.
     */
    fun reschedule(activeNanos: Long) {
        spontaneous = false
        secondOfDouble = false
        nextSpontaneousAtNanos = activeNanos + random.nextTriangular(
            HeroRandomStream.Blink,
            config.spontaneousMinNanos,
            config.spontaneousModeNanos,
            config.spontaneousMaxNanos,
        )
    }

    /**
     * Captures the current closure and any opening velocity, so that an interrupted opening brakes
     * smoothly into the new closing.
     */
    private fun beginClosing(activeNanos: Long, randomize: Boolean) {
        closingFrom = currentClosure
        brakingVelocity = closureVelocity.coerceAtMost(0f)
        // Braking lasts closingFrom·1.5/−v seconds, which makes the dip exactly half of
        // closingFrom; the 20 ms cap only shortens the braking.
        brakingNanos = if (brakingVelocity < 0f && closingFrom > 0f) {
            (closingFrom * 1.5f / -brakingVelocity * 1_000_000_000f)
                .toLong()
                .coerceIn(1L, 20_000_000L)
        } else {
            0L
        }
        phase = Phase.Closing
        phaseStartedAtNanos = activeNanos
        // Spontaneous blinks draw their durations within fixed bounds and ignore the config
        // timings.
        closeDurationNanos = if (randomize) {
            random.nextLongRange(HeroRandomStream.Blink, 60_000_000L, 85_000_000L)
        } else {
            config.closeNanos
        }
        closedDurationNanos = if (randomize) {
            random.nextLongRange(HeroRandomStream.Blink, 18_000_000L, 32_000_000L)
        } else {
            config.closedNanos
        }
        openDurationNanos = if (randomize) {
            random.nextLongRange(HeroRandomStream.Blink, 105_000_000L, 140_000_000L)
        } else {
            config.openNanos
        }
        closedFramePresented = false
        pendingClosedReceiptToken = 0L
    }

    /**
     * This is the derivative of 6u⁵−15u⁴+10u³ and is zero at both ends. Scaled by 1e9 over a
     * duration, it gives closure per second.
     */
    private fun sCurveDerivative(u: Float): Float = 30f * u * u * (u - 1f) * (u - 1f)

    private enum class Phase {
        Idle,
        Closing,
        Closed,
        Opening,
    }
}
