/*
 * Tracks one motion burst as a series of alternating-sign lobes on a single sensor axis. begin
 * records the gravity baseline and opens the first lobe. While a lobe is open, updateLobe keeps
 * the strongest sample in the lobe's direction. finishLobe closes the lobe and sets the sign the
 * next lobe must have, and clear ends the burst. Setters are private, so state changes only
 * through these calls.
 */
package com.pelvania.mobile.home.hero

import android.hardware.SensorManager

internal class ReusableBurstState {
    var active: Boolean = false
        private set
    var gesture: MotionGesture = MotionGesture.Dizzy
        private set
    var axis: Int = 0
        private set
    var firstStartNanos: Long = 0L
        private set
    var lastPeakNanos: Long = 0L
        private set
    var baselineGravityX: Float = 0f
        private set
    var baselineGravityY: Float = 0f
        private set
    var baselineGravityZ: Float = 0f
        private set
    /**
     * Falls back to standard Earth gravity whenever no usable gravity reading exists.
     */
    var baselineGravityMagnitude: Float = SensorManager.GRAVITY_EARTH
        private set
    var finishedLobeCount: Int = 0
        private set
    var expectedNextSign: Int = 0
        private set
    var lobeActive: Boolean = false
        private set
    var lobeSign: Int = 1
        private set
    var lobeStartNanos: Long = 0L
        private set
    var lobePeakAbsAxis: Float = 0f
        private set
    var lobePeakVectorNorm: Float = 0f
        private set
    var lobePeakNanos: Long = 0L
        private set

    fun begin(
        axis: Int,
        gesture: MotionGesture,
        timestampNanos: Long,
        gravityX: Float,
        gravityY: Float,
        gravityZ: Float,
        axisValue: Float,
        linearX: Float,
        linearY: Float,
        linearZ: Float
    ) {
        // Overwrites every field, so values left over from an earlier burst after clear are
        // replaced here.
        active = true
        this.axis = axis
        this.gesture = gesture
        firstStartNanos = timestampNanos
        val gravityNorm = norm(gravityX, gravityY, gravityZ)
        // A zero, NaN or infinite norm takes the else branch instead of dividing by it.
        if (gravityNorm > 0f && !gravityNorm.isInfinite() && !gravityNorm.isNaN()) {
            // Stores a unit direction plus its length; for gravity (0, 0, 9.8) this gives (0, 0,
            // 1) and magnitude 9.8.
            baselineGravityX = gravityX / gravityNorm
            baselineGravityY = gravityY / gravityNorm
            baselineGravityZ = gravityZ / gravityNorm
            baselineGravityMagnitude = gravityNorm
        } else {
            baselineGravityX = 0f
            baselineGravityY = 0f
            baselineGravityZ = 0f
            baselineGravityMagnitude = SensorManager.GRAVITY_EARTH
        }
        finishedLobeCount = 0
        // 0 means no sign is required yet, because no lobe has finished.
        expectedNextSign = 0
        lastPeakNanos = timestampNanos
        // The first lobe's direction comes from the sign of the opening sample.
        startLobe(axisValue.sign(), timestampNanos, axisValue, linearX, linearY, linearZ)
    }

    fun startLobe(
        sign: Int,
        timestampNanos: Long,
        axisValue: Float,
        linearX: Float,
        linearY: Float,
        linearZ: Float
    ) {
        lobeActive = true
        lobeSign = sign
        lobeStartNanos = timestampNanos
        // The peak is reset to zero, so updateLobe always records the opening sample unless its
        // oriented value is zero or less.
        lobePeakAbsAxis = 0f
        lobePeakVectorNorm = 0f
        lobePeakNanos = timestampNanos
        updateLobe(axisValue, timestampNanos, linearX, linearY, linearZ)
    }

    /**
     * Keeps only the strongest sample, together with its timestamp and the 3D linear norm at that
     * moment.
     */
    fun updateLobe(
        axisValue: Float,
        timestampNanos: Long,
        linearX: Float,
        linearY: Float,
        linearZ: Float
    ) {
        // Flips negative lobes positive; for sign -1 and samples -2, -5, -3, the oriented values
        // are 2, 5, 3 and the peak is 5 at the second sample. With sign 0 the oriented value is
        // always 0 and no peak is recorded.
        val oriented = axisValue * lobeSign
        if (oriented > lobePeakAbsAxis) {
            lobePeakAbsAxis = oriented
            lobePeakVectorNorm = norm(linearX, linearY, linearZ)
            lobePeakNanos = timestampNanos
        }
    }

    fun finishLobe() {
        lobeActive = false
        finishedLobeCount += 1
        // Requires the next lobe to alternate; after a lobe of sign 1 closes, the count becomes 1
        // and the expected sign becomes -1.
        expectedNextSign = -lobeSign
        lastPeakNanos = lobePeakNanos
    }

    /**
     * Resets only the burst and lobe flags and counters; gesture, axis, baselines and peaks keep
     * their values until the next begin.
     */
    fun clear() {
        active = false
        lobeActive = false
        finishedLobeCount = 0
        expectedNextSign = 0
    }
}
