/*
 * Drives a HeroEngine from host signals and writes each step's output into one reused
 * MutableHeroFrame, which is submitted to whichever HeroSceneView is bound. The host calls update
 * with policy, geometry and scroll state; that call decides whether a session is running and
 * starts or suspends the engine to match. While running, onFrame advances the engine, submits the
 * frame, dispatches haptics and refreshes the sensor policy. Input methods stamp each event with a
 * per-source sequence id and the engine's current sessionEpoch. After dispose, most entry points
 * return early.
 */
package com.pelvania.mobile.home.hero

import android.content.Context
import android.os.SystemClock
import android.os.Trace
import java.util.Random

class HeroHostRuntime(context: Context, options: HeroRuntimeOptions) : HeroSensorCallbacks {
    /**
     * When options.seed is null, a fresh random seed is drawn, so unseeded runtimes differ from
     * each other.
     */
    val engine = HeroEngine(HeroConfig(options.quality, options.seed ?: Random().nextLong()))
    /**
     * Every engine.advance writes into this one instance, and it is the object each scene
     * receives.
     */
    val frame = MutableHeroFrame()
    val driver = HeroFrameDriver(options.outputHz)
    val touch = HeroTouchGesture()
    val keyboard = HeroKeyboardGesture()
    private val sensors = HeroSensorAdapter(context, this)
    private var scene: HeroSceneView? = null
    private var geometry: HeroSceneGeometry? = null
    private var quality: HeroQuality
    private var policy = HeroPolicy(baseReady = false, surfaceActive = false)
    private var pressed = false
    private var running = false
    private var disposed = false
    private val debugFrameInput: ((HeroEngine, Long, Long) -> Unit)? = null
    private val debugFreezeAtActiveNanos: Long? = null
    /**
     * Kept as a field so bindScene installs the same instance each time, and callbacks that arrive
     * after dispose are dropped.
     */
    private val closedFrameDrawn: (Long, Long) -> Unit = { active, elapsed ->
        if (!disposed) engine.onClosedFrameDrawn(active, elapsed)
    }
    private val haptics = HeroHapticDispatcher()
    private val hapticScreen = sensors::recordHapticFeedback
    /**
     * One counter per HeroInputSource entry, indexed by ordinal and bumped by nextId.
     */
    private val sequences = LongArray(HeroInputSource.entries.size)
    private var sensorPolicy: HeroSensorPolicy? = null
    private var scrolling = false
    private var activeNanos = 0L
    /**
     * Null means no value has been recorded since the last reset, so the next comparison in
     * updateSensors cannot match.
     */
    private var lastSensorAllowed: Boolean? = null

    init {
        quality = options.quality
        // The engine starts with a policy that is neither base-ready nor surface-active.
        engine.updatePolicy(policy, SystemClock.elapsedRealtimeNanos())
    }

    fun bindScene(view: HeroSceneView?) {
        // Detaches the previous scene so it stops forwarding closed-frame callbacks to this
        // engine.
        scene?.onClosedFrameDrawn = null
        scene = view
        view?.onClosedFrameDrawn = closedFrameDrawn
    }

    fun updateQuality(nextQuality: HeroQuality) {
        if (disposed || quality == nextQuality) return
        quality = nextQuality
        engine.updateQuality(nextQuality)
        if (nextQuality == HeroQuality.Off) frame.clearDecorations()
        // Re-advancing at the stored activeNanos lets the new quality show at once; the frame is
        // submitted even when not running.
        if (running) engine.advance(activeNanos, SystemClock.elapsedRealtimeNanos(), frame)
        scene?.submitFrame(frame)
    }

    fun update(nextPolicy: HeroPolicy, nextGeometry: HeroSceneGeometry?, isScrolling: Boolean) {
        if (disposed) return
        val now = SystemClock.elapsedRealtimeNanos()
        val wasGeometry = geometry
        val policyChanged = policy != nextPolicy
        // Compares by identity, so a new geometry object with equal contents still counts as
        // changed.
        val geometryChanged = wasGeometry !== nextGeometry
        val heroCoordinateGeometryChanged = heroCoordinateSpaceChanged(wasGeometry, nextGeometry)
        if (!geometryChanged && !policyChanged && scrolling == isScrolling) return
        // For example, if baseReady, rigReady and motionAllowed are true but bodyAllowed and
        // faceAllowed are both false, shouldRun is false.
        val shouldRun =
            nextPolicy.baseReady &&
                nextPolicy.rigReady &&
                nextPolicy.motionAllowed &&
                (nextPolicy.bodyAllowed || nextPolicy.faceAllowed)
        val starting = !running && shouldRun
        // This runs before running is reassigned, so the old value decides whether to suspend;
        // input and sensor state are reset on both start and stop.
        if (running != shouldRun) {
            cancelInput()
            sensors.stop()
            sensorPolicy = null
            lastSensorAllowed = null
            if (running) engine.suspendSession(SuspendReason.Inactive, now)
            if (shouldRun) engine.beginResume(now)
        }
        geometry = nextGeometry
        policy = nextPolicy
        scrolling = isScrolling
        running = shouldRun
        // Geometry is handed to the engine before the policy update that follows.
        if (geometryChanged) engine.setGeometry(nextGeometry)
        engine.updatePolicy(nextPolicy, now)
        if (heroCoordinateGeometryChanged) {
            frame.clearDecorations()
            // When starting, the submit is left to the starting branch below, after advance has
            // refilled the frame.
            if (!starting) scene?.submitFrame(frame)
        }
        if (starting) {
            engine.advance(activeNanos, now, frame)
            scene?.submitFrame(frame)
        }
        // A running session re-advances on a policy change so the frame reflects it before the
        // next onFrame.
        if (shouldRun && !starting && policyChanged) {
            engine.advance(activeNanos, now, frame)
            scene?.submitFrame(frame)
        }
        // When stopped, decorations are cleared and the engine is advanced only if the base is
        // visible and interactive; the frame is submitted either way.
        if (!shouldRun) {
            frame.clearDecorations()
            if (nextPolicy.baseVisibleInteractive) engine.advance(activeNanos, now, frame)
            scene?.submitFrame(frame)
        }
        // Forced, so the sensor policy is rebuilt from the new host policy even if the engine's
        // allowance is unchanged.
        updateSensors(force = true)
    }

    fun onFrame(active: Long, elapsed: Long, recover: Boolean) {
        if (!running || disposed) return
        // Recovery treats the tick as a long frame gap: it resets input and sensors, then suspends
        // and resumes the session at elapsed.
        if (recover) {
            cancelInput()
            sensors.stop()
            sensorPolicy = null
            lastSensorAllowed = null
            engine.suspendSession(SuspendReason.LongFrameGap, elapsed)
            engine.beginResume(elapsed)
        }
        // Stored so update and updateQuality can re-advance at the same active time.
        activeNanos = if (debugFreezeAtActiveNanos == null) active else minOf(active, debugFreezeAtActiveNanos)
        // Both trace sections end in finally blocks, so an exception still leaves the sections
        // balanced.
        Trace.beginSection("HeroV3.engineSubmit")
        try {
            debugFrameInput?.invoke(engine, activeNanos, elapsed)
            Trace.beginSection("HeroV3.engineStep")
            try {
                engine.advance(activeNanos, elapsed, frame)
            } finally {
                Trace.endSection()
            }
            scene?.let { sceneView ->
                sceneView.submitFrame(frame)
                haptics.dispatch(frame, sceneView, elapsed, hapticScreen)
            }
            // Not forced: sensors are reconsidered only when engine.sensorRegistrationAllowed
            // flips.
            updateSensors()
        } finally {
            Trace.endSection()
        }
    }

    fun press(isPressed: Boolean) {
        if (disposed) return
        // A press counts only while faceAllowed; a release is always submitted as unpressed.
        pressed = isPressed && policy.faceAllowed
        engine.submitInput(
            HeroInput.PhysicalPress(
                eventId = nextId(HeroInputSource.PhysicalPress),
                sessionEpoch = engine.sessionEpoch,
                receivedElapsedNanos = SystemClock.elapsedRealtimeNanos(),
                pressed = pressed
            )
        )
        updateSensors(force = true)
    }

    fun tap(gestureId: Long, downUptime: Long, upUptime: Long) {
        if (disposed || !policy.clickAllowed) return
        val now = SystemClock.elapsedRealtimeNanos()
        // Back-date the tap to when the finger was lifted, in elapsed-realtime nanoseconds.
        val occurred = now - (SystemClock.uptimeMillis() - upUptime).coerceAtLeast(0L) * 1_000_000L
        sensors.recordPhysicalTap(occurred)
        // The tap carries the caller's gestureId, so it does not advance the PhysicalPress or any
        // other sequence.
        engine.submitInput(
            HeroInput.PhysicalTap(
                eventId = gestureId,
                sessionEpoch = engine.sessionEpoch,
                receivedElapsedNanos = now,
                downUptimeMillis = downUptime,
                upUptimeMillis = upUptime
            )
        )
    }

    /**
     * Returns true whenever the engine's decision is anything other than Unavailable, and false
     * without submitting when disposed or clicks are disallowed.
     */
    fun semanticClick(): Boolean =
        if (disposed || !policy.clickAllowed) {
            false
        } else {
            engine.submitInput(
                HeroInput.SemanticClick(nextId(HeroInputSource.Semantic), engine.sessionEpoch, SystemClock.elapsedRealtimeNanos())
            ) != HeroInputDecision.Unavailable
        }

    fun keyboardClick() {
        if (!disposed && policy.clickAllowed) {
            engine.submitInput(
                HeroInput.KeyboardClick(nextId(HeroInputSource.Keyboard), engine.sessionEpoch, SystemClock.elapsedRealtimeNanos())
            )
        }
    }

    fun cancelInput() {
        touch.cancel()
        keyboard.cancel()
        pressed = false
    }

    override fun onHeroSensorAvailabilityChanged(available: Boolean, gravitySource: HeroGravitySource) = Unit

    override fun onHeroMotionGesture(event: MotionGestureEvent) {
        if (!running || disposed) return
        engine.submitInput(
            HeroInput.SensorEgg(
                eventId = nextId(HeroInputSource.Sensor),
                sessionEpoch = engine.sessionEpoch,
                receivedElapsedNanos = SystemClock.elapsedRealtimeNanos(),
                behaviorId = if (event.gesture == MotionGesture.InvertedFluster) BehaviorId.InvertedFluster else BehaviorId.Dizzy
            )
        )
    }

    private fun updateSensors(force: Boolean = false) {
        // This engine allowance becomes motionEggsEnabled; spin presence is always off.
        val allowed = engine.sensorRegistrationAllowed
        if (!force && allowed == lastSensorAllowed) return
        lastSensorAllowed = allowed
        val next = HeroSensorPolicy(
            baseReady = policy.baseReady,
            rigReady = policy.rigReady,
            visibleBodyFraction = policy.visibleBodyFraction,
            heroVisible = policy.baseVisibleInteractive && !scrolling,
            lifecycleResumed = policy.lifecycleResumed,
            windowFocused = policy.windowFocused,
            sceneTransitionActive = policy.sceneTransitionActive,
            reducedMotion = policy.reducedMotion,
            touchExploration = policy.touchExploration,
            bodyAllowed = policy.bodyAllowed,
            faceAllowed = policy.faceAllowed,
            spinPresenceEnabled = false,
            motionEggsEnabled = allowed,
            activeInput = pressed
        )
        // Sensors are updated only when the policy differs, so a forced call with equal inputs
        // does not reapply it.
        if (next != sensorPolicy) {
            sensorPolicy = next
            sensors.updatePolicy(next)
        }
    }

    /**
     * Idempotent; sensors are disposed before the engine, and the scene callback is detached so no
     * further frames reach it.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        cancelInput()
        sensors.dispose()
        engine.dispose()
        scene?.onClosedFrameDrawn = null
        scene = null
    }

    private fun nextId(source: HeroInputSource): Long {
        // Pre-increments, so the first id for each source is 1 and each source counts on its own.
        sequences[source.ordinal] += 1L
        return sequences[source.ordinal]
    }
}
