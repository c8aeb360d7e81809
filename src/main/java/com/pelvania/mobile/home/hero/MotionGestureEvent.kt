/*
 * Reports a detected motion gesture together with its sensor timestamp in nanoseconds, its sensor
 * epoch and its gravity source.
 */
package com.pelvania.mobile.home.hero

data class MotionGestureEvent(
    val gesture: MotionGesture,
    val sensorTimestampNanos: Long,
    val sensorEpoch: Long,
    val gravitySource: HeroGravitySource,
)
