/*
 * Turns device motion into hero shake gestures for a host that controls it through a policy. The
 * host calls updatePolicy whenever its conditions change, and registrationAllowed decides whether
 * to start or stop. The registered flag makes both start and stop idempotent. start opens a
 * recognizer session under a fresh epoch and registers the accelerometer, plus the gravity sensor
 * when the device has one. Samples are then routed to the recognizer by sensor type, each tagged
 * with its epoch and receive time. stop unregisters, ends the session and reports the sensors
 * unavailable.
 */
package com.pelvania.mobile.home.hero

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

/** Receives sensor availability changes and recognized shake gestures from [HeroSensorAdapter]. */
interface HeroSensorCallbacks {
    /**
     * This is called with true and the chosen gravity source after a successful start, and with
     * false after each stop that ends a session.
     */
    fun onHeroSensorAvailabilityChanged(available: Boolean, gravitySource: HeroGravitySource)

    /**
     * This receives only gestures the recognizer returns from accelerometer samples.
     */
    fun onHeroMotionGesture(event: MotionGestureEvent)
}

/** What the host allows the sensors to do; registration follows it. */
internal data class HeroSensorPolicy(
    val baseReady: Boolean,
    val rigReady: Boolean,
    val visibleBodyFraction: Float,
    val heroVisible: Boolean,
    val lifecycleResumed: Boolean,
    val windowFocused: Boolean,
    val sceneTransitionActive: Boolean,
    val reducedMotion: Boolean,
    val touchExploration: Boolean,
    val bodyAllowed: Boolean,
    val faceAllowed: Boolean,
    val spinPresenceEnabled: Boolean,
    val motionEggsEnabled: Boolean,
    val activeInput: Boolean,
) {
    /**
     * Every flag must favour motion, and at least one of body or face motion must be allowed. For
     * example, a visible, resumed hero whose window has lost focus is not allowed, so the adapter
     * stops.
     */
    val registrationAllowed: Boolean
        get() = motionEggsEnabled && baseReady && rigReady && heroVisible && lifecycleResumed &&
            windowFocused && !sceneTransitionActive && !reducedMotion && !touchExploration &&
            (bodyAllowed || faceAllowed)
}

/**
 * Registers the accelerometer (and the gravity sensor where the device has one) while the policy
 * allows it, and feeds every sample to a [HeroMotionRecognizer]; recognized shakes go to [callbacks].
 */
internal class HeroSensorAdapter(
    context: Context,
    private val callbacks: HeroSensorCallbacks,
) : SensorEventListener {
    /**
     * The cast yields null when the service is missing or not a SensorManager. In that case start
     * returns without registering and the adapter stays inert.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val recognizer = HeroMotionRecognizer()
    private var registered = false
    /**
     * The epoch is advanced on each start and passed with every sample, so the recognizer can tell
     * one session's samples from another's.
     */
    private var sensorEpoch = 0L

    fun updatePolicy(policy: HeroSensorPolicy) {
        if (policy.registrationAllowed) start() else stop()
        // The press state is forwarded only while registered, so it is dropped after stop or after
        // a start that found no accelerometer.
        if (registered) recognizer.setPhysicalPressActive(policy.activeInput, SystemClock.elapsedRealtimeNanos())
    }

    fun recordPhysicalTap(upElapsedNanos: Long) = recognizer.recordPhysicalTap(upElapsedNanos)

    fun recordHapticFeedback(elapsedNanos: Long) = recognizer.recordHapticFeedback(elapsedNanos)

    fun stop() {
        // The early return makes repeated stop calls, and dispose after stop, no-ops.
        // Unavailability is therefore reported once per session.
        if (!registered) return
        // The flag is cleared before unregistering, and onSensorChanged drops any sample that
        // still arrives after that.
        registered = false
        sensorManager?.unregisterListener(this)
        recognizer.endSession()
        // The low-pass source is always reported here, whichever sensors were registered.
        callbacks.onHeroSensorAvailabilityChanged(false, HeroGravitySource.AccelerometerLowPass)
    }

    fun dispose() = stop()

    private fun start() {
        // Nothing is registered and nothing is reported if there is no sensor manager or
        // accelerometer. registered stays false, so a later updatePolicy tries again.
        if (registered) return
        val manager = sensorManager ?: return
        val accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        val gravity = manager.getDefaultSensor(Sensor.TYPE_GRAVITY)
        sensorEpoch += 1
        // The recognizer is told up front whether native gravity samples will feed it.
        recognizer.beginSession(sensorEpoch, gravity != null, SystemClock.elapsedRealtimeNanos())
        manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        if (gravity != null) manager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_GAME)
        registered = true
        callbacks.onHeroSensorAvailabilityChanged(
            true,
            if (gravity != null) HeroGravitySource.NativeGravity else HeroGravitySource.AccelerometerLowPass,
        )
    }

    /**
     * Sensor callbacks are posted to the main thread by default, since no handler is passed at
     * registration.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (!registered) return
        // The arrival time is taken alongside the sensor's own event timestamp and passed to the
        // recognizer with it.
        val received = SystemClock.elapsedRealtimeNanos()
        val values = event.values
        when (event.sensor.type) {
            Sensor.TYPE_GRAVITY ->
                recognizer.onGravitySample(values[0], values[1], values[2], event.timestamp, received, sensorEpoch)
            // Only accelerometer samples can produce a gesture, and a non-null result goes
            // straight to the callbacks.
            Sensor.TYPE_ACCELEROMETER ->
                recognizer.onAccelerometerSample(values[0], values[1], values[2], event.timestamp, received, sensorEpoch)
                    ?.let(callbacks::onHeroMotionGesture)
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
