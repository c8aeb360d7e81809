/*
 * Recognizes a shake gesture from a stream of accelerometer samples. Each sample is split into
 * gravity and linear acceleration, then the linear part is smoothed. Gravity comes either from
 * native gravity samples, matched by timestamp from an 8-slot ring, or from an exponential
 * low-pass of the accelerometer itself. Samples pass checks for session epoch, freshness,
 * increasing timestamps and magnitude range, and a failed check resets recognition. Recognition
 * arms only after a warmup and a quiet spell, then tracks alternating-sign lobes on one dominant
 * axis and emits a MotionGestureEvent after four valid lobes. beginSession must run before any
 * sample counts, and taps, haptics and held presses suppress motion for a time.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Keeps all state in plain mutable fields with no locking; an inverted-orientation latch chooses
 * which gesture a burst reports.
 */
internal class HeroMotionRecognizer {
    // Ring buffer of the most recent native gravity samples.
    private val gravityRing = Array(8) { TimedGravitySample() }
    /**
     * Index of the oldest live entry; together with gravityRingSize (0 to 8) it defines the live
     * window, and clearing just zeroes both so old slot contents become unreachable.
     */
    private var gravityRingStart = 0
    private var gravityRingSize = 0
    /**
     * Reused across bursts and cleared on every reset, failure, block or session end.
     */
    private val burst = ReusableBurstState()

    private var sessionActive = false
    /**
     * Samples count only when their epoch equals this and sessionActive is set, so samples
     * carrying an earlier epoch are dropped after a restart.
     */
    private var sessionEpoch = Long.MIN_VALUE
    private var sessionStartElapsedNanos = 0L
    private var preferNativeGravity = true
    /**
     * Stays null while a native-preferring session waits to see whether gravity samples arrive,
     * and recognition yields nothing in that state.
     */
    var gravitySource: HeroGravitySource? = null
        private set
    /**
     * In-range native gravity samples received inside the selection window; the third one picks
     * NativeGravity.
     */
    private var validNativeGravityCount = 0
    private var lastGravityTimestampNanos = Long.MIN_VALUE
    /**
     * Receive time at which native matching began failing; 150 ms of continuous failure switches
     * to the low-pass source.
     */
    private var nativeNoMatchStartedElapsedNanos = Long.MIN_VALUE

    private var lowPassInitialized = false
    private var lowPassGravityX = 0f
    private var lowPassGravityY = 0f
    private var lowPassGravityZ = 0f
    /**
     * Gravity paired with the current accelerometer sample; it drives the inverted latch, gesture
     * classification and the burst direction check.
     */
    private var matchedGravityX = 0f
    private var matchedGravityY = 0f
    private var matchedGravityZ = 0f
    /**
     * Raw acceleration minus matched gravity; the filteredLinear fields below smooth it with a 25
     * ms time constant.
     */
    private var linearX = 0f
    private var linearY = 0f
    private var linearZ = 0f
    private var filteredLinearX = 0f
    private var filteredLinearY = 0f
    private var filteredLinearZ = 0f
    /**
     * Last accelerometer timestamp seen, used for the order and gap checks;
     * lastAcceptedTimestampNanos advances only when a sample resolves gravity and feeds dt.
     */
    private var lastAccelerometerTimestampNanos = Long.MIN_VALUE
    private var lastAcceptedTimestampNanos = Long.MIN_VALUE

    private var armed = false
    private var quietStartedNanos = Long.MIN_VALUE
    /**
     * Quiet time needed before arming: 300 ms at start or after a gap, 400 ms after blocks,
     * gestures, failed bursts or bad samples, 700 ms after an out-of-range magnitude.
     */
    private var quietRequiredNanos = 300_000_000L
    private var warmupStartedNanos = Long.MIN_VALUE
    /**
     * Long.MAX_VALUE here marks a held physical press, which setPhysicalPressActive checks on
     * release.
     */
    private var inputBlockedUntilNanos = Long.MIN_VALUE
    private var isInvertedLatched = false
    private var enterInvertedStartedNanos = Long.MIN_VALUE
    private var exitInvertedStartedNanos = Long.MIN_VALUE

    /**
     * Resets every per-session field. When native gravity is not preferred the low-pass source is
     * chosen at once but left unseeded, so the first accelerometer sample seeds it.
     */
    fun beginSession(
        sensorEpoch: Long,
        preferNativeGravity: Boolean,
        elapsedNowNanos: Long
    ) {
        sessionEpoch = sensorEpoch
        sessionActive = true
        this.preferNativeGravity = preferNativeGravity
        sessionStartElapsedNanos = elapsedNowNanos
        gravitySource = if (preferNativeGravity) null else HeroGravitySource.AccelerometerLowPass
        clearGravityRing()
        validNativeGravityCount = 0
        lowPassInitialized = false
        lastGravityTimestampNanos = Long.MIN_VALUE
        nativeNoMatchStartedElapsedNanos = Long.MIN_VALUE
        filteredLinearX = 0f
        filteredLinearY = 0f
        filteredLinearZ = 0f
        lastAccelerometerTimestampNanos = Long.MIN_VALUE
        lastAcceptedTimestampNanos = Long.MIN_VALUE
        inputBlockedUntilNanos = Long.MIN_VALUE
        isInvertedLatched = false
        enterInvertedStartedNanos = Long.MIN_VALUE
        exitInvertedStartedNanos = Long.MIN_VALUE
        // Warmup starts at the session start time and arming needs 300 ms of quiet.
        resetRecognition(elapsedNowNanos, requiredQuietNanos = 300_000_000L)
    }

    /**
     * Filter, low-pass and latch values are left as they are; beginSession resets them, and until
     * then acceptsEpoch rejects every sample.
     */
    fun endSession() {
        sessionActive = false
        sessionEpoch = Long.MIN_VALUE
        clearGravityRing()
        validNativeGravityCount = 0
        lastGravityTimestampNanos = Long.MIN_VALUE
        nativeNoMatchStartedElapsedNanos = Long.MIN_VALUE
        gravitySource = null
        burst.clear()
        armed = false
    }

    fun recordPhysicalTap(upElapsedNanos: Long) {
        // The block runs 250 ms past finger-up; blockMotionUntil never shortens a longer block
        // already in place.
        blockMotionUntil(upElapsedNanos + 250_000_000L)
    }

    fun recordHapticFeedback(elapsedNanos: Long) {
        blockMotionUntil(elapsedNanos + 180_000_000L)
    }

    /**
     * A held press blocks with no end. Release acts only while that open-ended block is in place,
     * which leaves shorter tap or haptic blocks untouched.
     */
    fun setPhysicalPressActive(active: Boolean, elapsedNowNanos: Long) {
        if (active) {
            blockMotionUntil(Long.MAX_VALUE)
        } else if (inputBlockedUntilNanos == Long.MAX_VALUE) {
            // Assigned directly because blockMotionUntil can only extend a block, never shorten
            // it; warmup then restarts from the release time.
            inputBlockedUntilNanos = elapsedNowNanos
            burst.clear()
            armed = false
            quietStartedNanos = Long.MIN_VALUE
            quietRequiredNanos = 400_000_000L
            warmupStartedNanos = elapsedNowNanos
        }
    }

    fun onGravitySample(
        x: Float,
        y: Float,
        z: Float,
        timestampNanos: Long,
        receivedElapsedNanos: Long,
        sensorEpoch: Long
    ) {
        // Gravity samples that fail any check are dropped without resetting recognition, since
        // they only feed matching and the latch.
        if (!acceptsEpoch(sensorEpoch) || !validSampleVector(x, y, z)) return
        if (!isFresh(timestampNanos, receivedElapsedNanos)) return
        // Duplicate or older timestamps are ignored, keeping the ring strictly increasing in time.
        if (lastGravityTimestampNanos != Long.MIN_VALUE && timestampNanos <= lastGravityTimestampNanos) return

        val magnitude = norm(x, y, z)
        // Accepts magnitudes from 0.7 to 1.3 times G0.
        if (!isInRange(magnitude, 6.864655f, 12.748645f)) return
        lastGravityTimestampNanos = timestampNanos
        pushGravity(timestampNanos, x, y, z)
        updateInvertedLatch(x, y, z, timestampNanos)

        // Selection uses receive time since session start. Past 400 ms the source falls back to
        // low-pass seeded with this gravity vector. A sample received before the session start is
        // not counted. Example: samples received at 100, 120 and 140 ms select NativeGravity on
        // the third.
        if (preferNativeGravity && gravitySource == null) {
            val sensorAge = receivedElapsedNanos - sessionStartElapsedNanos
            when {
                sensorAge > 400_000_000L ->
                    switchToLowPass(timestampNanos, receivedElapsedNanos, x, y, z)
                sensorAge >= 0L -> {
                    validNativeGravityCount += 1
                    if (validNativeGravityCount >= 3) {
                        gravitySource = HeroGravitySource.NativeGravity
                        resetRecognition(timestampNanos, 300_000_000L)
                    }
                }
            }
        }
    }

    /**
     * Returns a gesture event on the sample that completes one, otherwise null.
     */
    fun onAccelerometerSample(
        x: Float,
        y: Float,
        z: Float,
        timestampNanos: Long,
        receivedElapsedNanos: Long,
        sensorEpoch: Long
    ): MotionGestureEvent? {
        // Wrong-epoch samples are ignored silently and leave recognition state untouched.
        if (!acceptsEpoch(sensorEpoch)) return null
        // Invalid and stale samples reset using the receive time, since their sensor timestamp
        // cannot be relied on, and require 400 ms of quiet.
        if (!validSampleVector(x, y, z)) {
            resetRecognition(receivedElapsedNanos, requiredQuietNanos = 8 * 50_000_000L)
            return null
        }
        if (!isFresh(timestampNanos, receivedElapsedNanos)) {
            resetRecognition(receivedElapsedNanos, requiredQuietNanos = 8 * 50_000_000L)
            return null
        }
        if (lastAccelerometerTimestampNanos != Long.MIN_VALUE) {
            // The stored timestamp is not updated here, so later samples are still compared
            // against the newest one seen.
            if (timestampNanos <= lastAccelerometerTimestampNanos) {
                resetRecognition(timestampNanos, requiredQuietNanos = 8 * 50_000_000L)
                return null
            }
            // A gap over 200 ms resets recognition with 300 ms of quiet, but the sample itself
            // still goes on to be processed.
            if (timestampNanos - lastAccelerometerTimestampNanos > 200_000_000L) {
                resetRecognition(timestampNanos, requiredQuietNanos = 300_000_000L)
            }
        }
        lastAccelerometerTimestampNanos = timestampNanos
        // Wait for native gravity to show up before falling back to the low-pass estimate.
        if (preferNativeGravity && gravitySource == null) {
            // No accepted timestamp is recorded while waiting; after 400 ms the low-pass source is
            // seeded with this raw sample, which then flows on with zero linear acceleration.
            if (receivedElapsedNanos - sessionStartElapsedNanos <= 400_000_000L) {
                return null
            }
            switchToLowPass(timestampNanos, receivedElapsedNanos, x, y, z)
        }

        val rawMagnitude = norm(x, y, z)
        // Accepts raw magnitudes from 0.35 to 3.5 times G0; outside that, 700 ms of quiet is
        // required.
        if (!isInRange(rawMagnitude, 3.4323275f, 34.323277f)) {
            resetRecognition(timestampNanos, requiredQuietNanos = 14 * 50_000_000L)
            return null
        }

        // The first accepted sample assumes 20 ms, and later ones use the time since the last
        // accepted sample. Example: a 20 ms step gives 0.02 s; a negative step is clamped to 0.
        val dtSeconds = nanosToSeconds(
            if (lastAcceptedTimestampNanos == Long.MIN_VALUE) {
                20_000_000L
            } else {
                timestampNanos - lastAcceptedTimestampNanos
            }
        )
        // False means no usable gravity (waiting, or native unmatched); lastAccepted stays put, so
        // the next dt spans the skipped samples.
        if (!resolveSampleForRecognition(x, y, z, timestampNanos, receivedElapsedNanos, dtSeconds)) return null
        lastAcceptedTimestampNanos = timestampNanos
        // This keeps the latch updating in low-pass mode too, where no native gravity samples
        // arrive.
        updateInvertedLatch(matchedGravityX, matchedGravityY, matchedGravityZ, timestampNanos)

        // Within a block nothing is filtered or armed. Each blocked sample moves the warmup start
        // to its own time, so the 500 ms warmup counts from the last blocked sample.
        if (timestampNanos <= inputBlockedUntilNanos) {
            burst.clear()
            armed = false
            quietStartedNanos = Long.MIN_VALUE
            quietRequiredNanos = 400_000_000L
            warmupStartedNanos = maxOf(warmupStartedNanos, timestampNanos)
            return null
        }

        // Runs only after the block check, so the filtered values hold still during a block.
        updateFilteredLinear(dtSeconds)
        // Once armed, the recognizer stays armed until a reset, failure or block clears it.
        if (!armed) {
            updateArming(
                rawNorm = rawMagnitude,
                linearNorm = norm(filteredLinearX, filteredLinearY, filteredLinearZ),
                timestampNanos = timestampNanos
            )
            if (!armed) return null
        }

        // A completed gesture resets recognition and needs 400 ms of quiet before the next one.
        val event = advanceBurst(timestampNanos)
        if (event != null) {
            resetRecognition(timestampNanos, requiredQuietNanos = 400_000_000L)
            return event
        }
        return null
    }

    fun isInvertedLatched(): Boolean = isInvertedLatched

    /**
     * Clears burst and arming without restarting warmup; onAccelerometerSample moves warmup
     * forward while samples arrive inside the block.
     */
    private fun blockMotionUntil(untilNanos: Long) {
        inputBlockedUntilNanos = maxOf(inputBlockedUntilNanos, untilNanos)
        burst.clear()
        armed = false
        quietStartedNanos = Long.MIN_VALUE
        quietRequiredNanos = 400_000_000L
    }

    private fun acceptsEpoch(sensorEpoch: Long): Boolean = sessionActive && sensorEpoch == sessionEpoch

    /**
     * Fills matchedGravity and linear for the current sample and returns whether recognition may
     * continue.
     */
    private fun resolveSampleForRecognition(
        rawX: Float,
        rawY: Float,
        rawZ: Float,
        timestampNanos: Long,
        receivedElapsedNanos: Long,
        dtSeconds: Double
    ): Boolean {
        when (gravitySource) {
            HeroGravitySource.NativeGravity -> {
                val index = latestGravityAtOrBefore(timestampNanos)
                // Uses the newest gravity sample at or before the accelerometer time, and only if
                // it is at most 100 ms older. Example: accel at 1000 ms with ring samples at 880
                // and 1010 ms picks 880, which is 120 ms old, so there is no match.
                if (index < 0 || timestampNanos - gravityRing[index].timestampNanos > 100_000_000L) {
                    if (nativeNoMatchStartedElapsedNanos == Long.MIN_VALUE) {
                        nativeNoMatchStartedElapsedNanos = receivedElapsedNanos
                    }
                    // After 150 ms of continuous misses by receive time the source switches to
                    // low-pass, but this sample is still dropped.
                    if (receivedElapsedNanos - nativeNoMatchStartedElapsedNanos >= 150_000_000L) {
                        switchToLowPass(timestampNanos, receivedElapsedNanos, rawX, rawY, rawZ)
                    }
                    return false
                }

                // Any match restarts the miss timer.
                nativeNoMatchStartedElapsedNanos = Long.MIN_VALUE
                val gravity = gravityRing[index]
                matchedGravityX = gravity.x
                matchedGravityY = gravity.y
                matchedGravityZ = gravity.z
                linearX = rawX - matchedGravityX
                linearY = rawY - matchedGravityY
                linearZ = rawZ - matchedGravityZ
                return true
            }
            HeroGravitySource.AccelerometerLowPass -> {
                // During a burst the gravity estimate is frozen at the baseline captured at its start.
                if (burst.active) {
                    // The baseline is stored as a unit direction plus a magnitude and rebuilt
                    // here, and the low-pass state stays untouched until the burst ends.
                    val magnitude = burst.baselineGravityMagnitude
                    matchedGravityX = burst.baselineGravityX * magnitude
                    matchedGravityY = burst.baselineGravityY * magnitude
                    matchedGravityZ = burst.baselineGravityZ * magnitude
                    linearX = rawX - matchedGravityX
                    linearY = rawY - matchedGravityY
                    linearZ = rawZ - matchedGravityZ
                    return true
                }

                // The first low-pass sample seeds the estimate, yields zero linear acceleration
                // and restarts warmup with 300 ms of quiet.
                if (!lowPassInitialized) {
                    lowPassGravityX = rawX
                    lowPassGravityY = rawY
                    lowPassGravityZ = rawZ
                    lowPassInitialized = true
                    resetRecognition(timestampNanos, requiredQuietNanos = 300_000_000L)
                    matchedGravityX = lowPassGravityX
                    matchedGravityY = lowPassGravityY
                    matchedGravityZ = lowPassGravityZ
                    linearX = 0f
                    linearY = 0f
                    linearZ = 0f
                    return true
                }

                // alpha weights the old estimate with a 0.35 s time constant. Example: dt 0.02 s
                // gives alpha of about 0.944, so each new sample contributes about 5.6%.
                val alpha = exp(-dtSeconds / 0.35)
                lowPassGravityX = mixLowPass(lowPassGravityX, rawX, alpha, 1.0 - alpha)
                lowPassGravityY = mixLowPass(lowPassGravityY, rawY, alpha, 1.0 - alpha)
                lowPassGravityZ = mixLowPass(lowPassGravityZ, rawZ, alpha, 1.0 - alpha)
                matchedGravityX = lowPassGravityX
                matchedGravityY = lowPassGravityY
                matchedGravityZ = lowPassGravityZ
                linearX = rawX - lowPassGravityX
                linearY = rawY - lowPassGravityY
                linearZ = rawZ - lowPassGravityZ
                return true
            }
            // No source chosen yet, so the sample is not recognized.
            null -> return false
        }
    }

    /**
     * Seeds the low-pass estimate with the given vector and zeroes the smoothed linear values, so
     * recognition starts fresh on the new source.
     */
    private fun switchToLowPass(
        timestampNanos: Long,
        receivedElapsedNanos: Long,
        rawX: Float,
        rawY: Float,
        rawZ: Float
    ) {
        gravitySource = HeroGravitySource.AccelerometerLowPass
        nativeNoMatchStartedElapsedNanos = Long.MIN_VALUE
        lowPassGravityX = rawX
        lowPassGravityY = rawY
        lowPassGravityZ = rawZ
        lowPassInitialized = true
        filteredLinearX = 0f
        filteredLinearY = 0f
        filteredLinearZ = 0f
        // Uses the later of the sensor and receive timestamps as the new warmup start.
        resetRecognition(maxOf(timestampNanos, receivedElapsedNanos), requiredQuietNanos = 300_000_000L)
    }

    /**
     * Time constant is 25 ms. Example: dt 0.02 s gives alpha = exp(-0.8) ≈ 0.449 and beta ≈ 0.551.
     */
    private fun updateFilteredLinear(dtSeconds: Double) {
        val alpha = exp(-dtSeconds / 0.025)
        val beta = 1.0 - alpha
        filteredLinearX = mixLowPass(filteredLinearX, linearX, alpha, beta)
        filteredLinearY = mixLowPass(filteredLinearY, linearY, alpha, beta)
        filteredLinearZ = mixLowPass(filteredLinearZ, linearZ, alpha, beta)
    }

    /**
     * Quiet means filtered linear norm below 2 and raw norm between 0.8 and 1.2 times G0. Example:
     * reset at 0 with 300 ms required, quiet from 100 ms, arms at 500 ms, when warmup reaches 500
     * and quiet is 400. A non-quiet sample restarts only the quiet timer.
     */
    private fun updateArming(rawNorm: Float, linearNorm: Float, timestampNanos: Long) {
        if (warmupStartedNanos == Long.MIN_VALUE) warmupStartedNanos = timestampNanos
        val isQuiet = linearNorm < 2.0f && isInRange(rawNorm, 7.84532f, 11.767981f)
        if (!isQuiet) {
            quietStartedNanos = Long.MIN_VALUE
            armed = false
            return
        }

        if (quietStartedNanos == Long.MIN_VALUE) quietStartedNanos = timestampNanos
        val warmupDuration = timestampNanos - warmupStartedNanos
        val quietDuration = timestampNanos - quietStartedNanos
        armed = warmupDuration >= 500_000_000L && quietDuration >= quietRequiredNanos
    }

    /**
     * Starts, advances or fails a burst of alternating-sign lobes on one axis. It returns an event
     * only when the fourth lobe finishes validly.
     */
    private fun advanceBurst(timestampNanos: Long): MotionGestureEvent? {
        if (burst.active) {
            // Only with native gravity: the burst fails if gravity turns more than 25 degrees from
            // the baseline captured at burst start.
            if (
                gravitySource == HeroGravitySource.NativeGravity &&
                angleBetweenNormalized(
                    burst.baselineGravityX,
                    burst.baselineGravityY,
                    burst.baselineGravityZ,
                    matchedGravityX,
                    matchedGravityY,
                    matchedGravityZ
                ) > NativeDirectionMaxRadians
            ) {
                failBurst(timestampNanos)
                return null
            }
            // The whole burst may last at most 1.1 s from its first start.
            if (timestampNanos - burst.firstStartNanos > 1_100_000_000L) {
                failBurst(timestampNanos)
                return null
            }
        }

        if (!burst.active) {
            // A burst starts only when the dominant filtered axis reaches 6.5 in magnitude, and
            // the starting sample finishes no lobe.
            val axis = dominantAxis(filteredLinearX, filteredLinearY, filteredLinearZ)
            val startAxisValue = axisValue(axis, filteredLinearX, filteredLinearY, filteredLinearZ)
            if (kotlin.math.abs(startAxisValue) < 6.5f) return null

            // Without a gesture class, no burst starts and recognition stays armed.
            val startGesture = classifyGestureAtBurstStart() ?: return null
            burst.begin(
                axis,
                startGesture,
                timestampNanos,
                matchedGravityX,
                matchedGravityY,
                matchedGravityZ,
                startAxisValue,
                filteredLinearX,
                filteredLinearY,
                filteredLinearZ
            )
            return null
        }

        val axisValue = axisValue(burst.axis, filteredLinearX, filteredLinearY, filteredLinearZ)
        // Between lobes, the burst fails after 350 ms past the last peak or on a strong swing
        // opposite to the expected sign. A strong swing with the expected sign opens the next
        // lobe.
        if (!burst.lobeActive) {
            if (timestampNanos - burst.lastPeakNanos > 350_000_000L) {
                failBurst(timestampNanos)
                return null
            }
            if (
                kotlin.math.abs(axisValue) >= 6.5f &&
                axisValue.sign() == -burst.expectedNextSign
            ) {
                failBurst(timestampNanos)
                return null
            }
            if (
                kotlin.math.abs(axisValue) >= 6.5f &&
                axisValue.sign() == burst.expectedNextSign
            ) {
                burst.startLobe(axisValue.sign(), timestampNanos, axisValue, filteredLinearX, filteredLinearY, filteredLinearZ)
            }
            return null
        }

        burst.updateLobe(axisValue, timestampNanos, filteredLinearX, filteredLinearY, filteredLinearZ)
        // A lobe may not run longer than 220 ms.
        if (timestampNanos - burst.lobeStartNanos > 220_000_000L) {
            failBurst(timestampNanos)
            return null
        }

        // The lobe ends when its signed value drops below 2.5 or flips sign. Example: with lobe
        // sign +1, 3.0 continues, 2.4 ends, and -7 ends it too.
        val lobeEnded = burst.lobeSign * axisValue < 2.5f ||
            axisValue.sign() != burst.lobeSign
        if (!lobeEnded) return null

        val finalEvent = finishCurrentLobe(timestampNanos)
        val nextAlreadyActive = kotlin.math.abs(axisValue) >= 6.5f &&
            axisValue.sign() == burst.expectedNextSign
        // On a strong reversal the next lobe opens on this same sample, but only while the burst
        // is still running and unfinished.
        if (finalEvent == null && burst.active && nextAlreadyActive) {
            burst.startLobe(axisValue.sign(), timestampNanos, axisValue, filteredLinearX, filteredLinearY, filteredLinearZ)
        }
        return finalEvent
    }

    /**
     * Validates a lobe: 40 to 220 ms long, with its axis peak at least 0.65 of its vector peak.
     * Each lobe after the first must also peak 80 to 350 ms after the previous one. Example: axis
     * peak 8 against vector peak 11 passes, since 0.65 × 11 = 7.15.
     */
    private fun finishCurrentLobe(timestampNanos: Long): MotionGestureEvent? {
        val lobeDuration = timestampNanos - burst.lobeStartNanos
        val durationValid = isInRange(
            lobeDuration,
            40_000_000L,
            220_000_000L
        )
        val axisRatioValid = burst.lobePeakAbsAxis >= burst.lobePeakVectorNorm * 0.65f
        val gapValid = burst.finishedLobeCount == 0 ||
            isInRange(
                burst.lobePeakNanos - burst.lastPeakNanos,
                80_000_000L,
                350_000_000L
            )

        if (!durationValid || !axisRatioValid || !gapValid) {
            failBurst(timestampNanos)
            return null
        }

        burst.finishLobe()
        // After the fourth lobe, the burst's total time must fall between 350 ms and 1.1 s.
        if (burst.finishedLobeCount < 4) return null

        val totalDuration = timestampNanos - burst.firstStartNanos
        if (!isInRange(
                totalDuration,
                350_000_000L,
                1_100_000_000L
            )
        ) {
            failBurst(timestampNanos)
            return null
        }
        // Carries the session epoch and the active source, labelled low-pass if the source is
        // null.
        return MotionGestureEvent(
            burst.gesture,
            timestampNanos,
            sessionEpoch,
            gravitySource ?: HeroGravitySource.AccelerometerLowPass
        )
    }

    /**
     * Warmup restarts at the failure time and arming needs 400 ms of quiet.
     */
    private fun failBurst(timestampNanos: Long) {
        burst.clear()
        armed = false
        quietStartedNanos = Long.MIN_VALUE
        quietRequiredNanos = 400_000_000L
        warmupStartedNanos = timestampNanos
    }

    /**
     * Uses matched gravity's normalized Y. Example: at -0.7 the result is InvertedFluster when
     * latched and null otherwise; above -0.65 it is always Dizzy.
     */
    private fun classifyGestureAtBurstStart(): MotionGesture? {
        val norm = norm(matchedGravityX, matchedGravityY, matchedGravityZ)
        if (norm <= 0f || norm.isInfinite() || norm.isNaN()) return null
        val deviceUpgy = matchedGravityY / norm
        return when {
            isInvertedLatched && deviceUpgy <= -0.65f -> MotionGesture.InvertedFluster
            deviceUpgy > -0.65f -> MotionGesture.Dizzy
            else -> null
        }
    }

    /**
     * Clears only burst and arming state; filters, gravity source, latch and any block are kept.
     */
    private fun resetRecognition(timestampNanos: Long, requiredQuietNanos: Long) {
        burst.clear()
        armed = false
        quietStartedNanos = Long.MIN_VALUE
        warmupStartedNanos = timestampNanos
        quietRequiredNanos = requiredQuietNanos
    }

    // Latches the inverted state with hysteresis: enter below -0.82, leave above -0.65.
    private fun updateInvertedLatch(x: Float, y: Float, z: Float, timestampNanos: Long) {
        // Entering needs 300 ms of continuous readings at or below -0.82, and leaving needs 150 ms
        // above -0.65. Between the two, both timers reset and the latch holds. Example: y at -0.9
        // from 0 ms latches at 300 ms.
        val norm = norm(x, y, z)
        if (norm <= 0f || norm.isInfinite() || norm.isNaN()) return
        val gravityYNormalized = y / norm
        if (gravityYNormalized <= -0.82f) {
            if (enterInvertedStartedNanos == Long.MIN_VALUE) enterInvertedStartedNanos = timestampNanos
            if (timestampNanos - enterInvertedStartedNanos >= 300_000_000L) {
                isInvertedLatched = true
            }
        } else {
            enterInvertedStartedNanos = Long.MIN_VALUE
        }

        if (gravityYNormalized > -0.65f) {
            if (exitInvertedStartedNanos == Long.MIN_VALUE) exitInvertedStartedNanos = timestampNanos
            if (timestampNanos - exitInvertedStartedNanos >= 150_000_000L) {
                isInvertedLatched = false
            }
        } else {
            exitInvertedStartedNanos = Long.MIN_VALUE
        }
    }

    /**
     * When the ring is full the oldest slot is overwritten and the start advances. Example: start
     * 3, size 8 writes slot 3 and moves the start to 4.
     */
    private fun pushGravity(timestampNanos: Long, x: Float, y: Float, z: Float) {
        val index = if (gravityRingSize < 8) {
            val pushIndex = (gravityRingStart + gravityRingSize) % 8
            gravityRingSize += 1
            pushIndex
        } else {
            val replaceIndex = gravityRingStart
            gravityRingStart = (gravityRingStart + 1) % 8
            replaceIndex
        }
        gravityRing[index].timestampNanos = timestampNanos
        gravityRing[index].x = x
        gravityRing[index].y = y
        gravityRing[index].z = z
    }

    /**
     * Scans every live slot for the largest timestamp not after the target, and returns -1 when
     * none qualifies.
     */
    private fun latestGravityAtOrBefore(timestampNanos: Long): Int {
        var bestIndex = -1
        var offset = 0
        while (offset < gravityRingSize) {
            val index = (gravityRingStart + offset) % 8
            val sample = gravityRing[index]
            if (sample.timestampNanos <= timestampNanos &&
                (bestIndex < 0 || sample.timestampNanos > gravityRing[bestIndex].timestampNanos)
            ) {
                bestIndex = index
            }
            offset += 1
        }
        return bestIndex
    }

    /**
     * Slot contents are kept; only the window bounds reset.
     */
    private fun clearGravityRing() {
        gravityRingStart = 0
        gravityRingSize = 0
    }

    /**
     * A sample may lead its receive time by up to 20 ms and lag it by up to 150 ms. Example:
     * received at 1000 ms, timestamps 1015 and 860 pass, while 1025 and 840 fail.
     */
    private fun isFresh(timestampNanos: Long, receivedElapsedNanos: Long): Boolean {
        return timestampNanos <= receivedElapsedNanos + 20_000_000L &&
            receivedElapsedNanos - timestampNanos <= 150_000_000L
    }
}

private const val AccelerometerGapResetNanos = 200_000_000L
private const val AxisX = 0
private const val AxisY = 1
private const val AxisZ = 2
private const val BurstMaxTotalNanos = 1_100_000_000L
private const val BurstMinTotalNanos = 350_000_000L
private const val FutureSampleToleranceNanos = 20_000_000L
/**
 * Standard gravity. The norm bounds are multiples of it: 0.7 and 1.3 for gravity, 0.8 and 1.2 for
 * quiet, 0.35 and 3.5 for raw motion.
 */
private const val G0 = 9.80665f
private const val GravityMatchMaxAgeNanos = 100_000_000L
private const val GravityMaxNorm = 12.748645f
private const val GravityMinNorm = 6.864655f
private const val GravityRingCapacity = 8
private const val HapticMotionBlockNanos = 180_000_000L
private const val InitialQuietRequiredNanos = 300_000_000L
private const val InvertedEnterStableNanos = 300_000_000L
private const val InvertedEnterY = -0.82f
private const val InvertedExitStableNanos = 150_000_000L
private const val InvertedExitY = -0.65f
private const val LinearLowPassTauSeconds = 0.025
private const val LobeMaxDurationNanos = 220_000_000L
private const val LobeMaxPeakGapNanos = 350_000_000L
private const val LobeMinDurationNanos = 40_000_000L
private const val LobeMinPeakGapNanos = 80_000_000L
private const val LowPassGravityTauSeconds = 0.35
private const val NativeGravityFallbackNanos = 150_000_000L
private const val NativeGravitySelectionNanos = 400_000_000L
private const val NativeGravityWarmSampleCount = 3
private const val NoEpoch = Long.MIN_VALUE
private const val NoTimestamp = Long.MIN_VALUE
private const val PeakAxisDominance = 0.65f
private const val QuietAfterAbnormalMotionNanos = 700_000_000L
private const val QuietAfterGestureNanos = 400_000_000L
private const val QuietAfterInputBlockNanos = 400_000_000L
private const val QuietAfterRejectedNanos = 400_000_000L
private const val QuietLinearMaxNorm = 2.0f
private const val QuietRawMaxNorm = 11.767981f
private const val QuietRawMinNorm = 7.84532f
private const val RawMotionMaxNorm = 34.323277f
private const val RawMotionMinNorm = 3.4323275f
private const val RequiredLobes = 4
private const val SamplingRequestNanos = 20_000_000L
private const val ShakeHighThreshold = 6.5f
private const val ShakeLowThreshold = 2.5f
private const val StaleSampleMaxAgeNanos = 150_000_000L
private const val TapMotionBlockNanos = 250_000_000L
private const val WarmupNanos = 500_000_000L

/**
 * 25 degrees, the limit on gravity drift from a burst's baseline direction.
 */
internal val NativeDirectionMaxRadians = Math.toRadians(25.0)

/**
 * Rejects NaN or infinity on any axis.
 */
internal fun validSampleVector(x: Float, y: Float, z: Float): Boolean =
    x.isFinite() && y.isFinite() && z.isFinite()

internal fun norm(x: Float, y: Float, z: Float): Float = sqrt(x * x + y * y + z * z)

/** 绝对值最大的轴；相等时依次偏向 X、Y。 */
internal fun dominantAxis(x: Float, y: Float, z: Float): Int {
    val absX = abs(x)
    val absY = abs(y)
    val absZ = abs(z)
    return when {
        absX >= absY && absX >= absZ -> AxisX
        absY >= absZ -> AxisY
        else -> AxisZ
    }
}

/** 已归一化基准向量与 (x, y, z) 的夹角（弧度）；向量长度无效时返回正无穷。 */
internal fun angleBetweenNormalized(
    baselineX: Float,
    baselineY: Float,
    baselineZ: Float,
    x: Float,
    y: Float,
    z: Float,
): Double {
    val norm = norm(x, y, z)
    if (norm <= 0f || !norm.isFinite()) return Double.POSITIVE_INFINITY
    val dot = baselineX * (x / norm) + baselineY * (y / norm) + baselineZ * (z / norm)
    // The clamp keeps rounding error from pushing the dot product outside acos's domain, which
    // would give NaN.
    return acos(dot.coerceIn(-1f, 1f).toDouble())
}

/**
 * A negative span becomes zero, so alpha is 1 and filters hold their previous value.
 */
internal fun nanosToSeconds(nanos: Long): Double = nanos.coerceAtLeast(0L) / 1_000_000_000.0

/**
 * Any axis value other than AxisX or AxisY selects z.
 */
internal fun axisValue(axis: Int, x: Float, y: Float, z: Float): Float =
    when (axis) {
        AxisX -> x
        AxisY -> y
        else -> z
    }

private fun isInRange(value: Float, minimum: Float, maximum: Float): Boolean =
    value >= minimum && value <= maximum

private fun isInRange(value: Long, minimum: Long, maximum: Long): Boolean =
    value >= minimum && value <= maximum

/**
 * alpha weights the previous value, and callers pass 1 - alpha as inverseAlpha; the mix is done in
 * Double, then narrowed.
 */
internal fun mixLowPass(previous: Float, current: Float, alpha: Double, inverseAlpha: Double): Float =
    (previous * alpha + current * inverseAlpha).toFloat()

/** 零视为正向。 */
internal fun Float.sign(): Int = if (this >= 0f) 1 else -1

/** One native gravity reading held in the recognizer's ring buffer, reused in place. */
internal class TimedGravitySample {
    var timestampNanos: Long = 0L
    var x: Float = 0f
    var y: Float = 0f
    var z: Float = 0f
}
