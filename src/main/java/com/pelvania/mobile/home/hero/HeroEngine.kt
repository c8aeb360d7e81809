/*
 * Turns input events into timed character behaviors and renders them frame by frame into a
 * caller-owned MutableHeroFrame. submitInput filters each event by session epoch and per-source
 * event id, then starts a behavior, queues a gesture egg or holds a coalesced click. advance is
 * the per-frame entry point: it starts queued eggs and held clicks, advances the score player,
 * samples each channel the current policy allows, and gates decorative effects until the eyes
 * reach the needed shape. Two clocks are kept apart: active nanos is animation time and only moves
 * while frames are produced, and elapsed nanos is wall time used for cooldowns, haptics and input
 * timestamps. Policy, quality and geometry setters, suspendSession and beginResume decide which
 * channels run, and beginResume bumps the epoch so inputs and blink receipts from an earlier
 * session are rejected.
 */
package com.pelvania.mobile.home.hero

/**
 * Not thread-safe by construction: every call reads and writes the same mutable fields, so all
 * calls must come from one thread or be serialized by the caller. initialSessionEpoch must match
 * the epoch carried by inputs and blink receipts until beginResume first increments it.
 */
class HeroEngine(
    private val config: HeroConfig = HeroConfig(),
    initialSessionEpoch: Long = 1L,
) {
    /**
     * This one seeded random is passed to the director and to the blink and gaze tracks, and
     * startBehavior also draws the reaction sign from it.
     */
    private val random = HeroRandom(config.masterSeed)
    private val director = HeroBehaviorDirector(random)
    private val tapBurstRecognizer = HeroTapBurstRecognizer(config.tapBurst)
    private val scorePlayer = HeroScorePlayer()
    private val blinkTrack = HeroBlinkTrack(config.blink, random)
    private val gazeTrack = HeroGazeTrack(config.gaze, random)
    private val faceTrack = HeroFaceTrack()
    private val richExpressionTrack = HeroRichExpressionTrack()
    private val bodyTrack = HeroBodyTrack(config.breath)
    private val particleSystem = HeroParticleSystem(config)
    private val atmosphereTrack = HeroAtmosphereTrack()
    private val accentTrack = HeroAccentTrack()
    /**
     * Indexed by HeroInputSource ordinal and holds the last event id consumed per source;
     * isDuplicate reads it together with sourceHasEvent, and beginResume resets both.
     */
    private val latestEventIds = LongArray(HeroInputSource.entries.size) { Long.MIN_VALUE }
    /**
     * Kept apart from latestEventIds so the first event of a source is never taken as a duplicate,
     * even when its id equals the Long.MIN_VALUE fill.
     */
    private val sourceHasEvent = BooleanArray(HeroInputSource.entries.size)
    /**
     * Scratch transforms reused for every cue body sample and by cancelCurrentFxAt, so no per-cue
     * allocation happens; each use overwrites them, so nothing may keep a reference across calls.
     */
    private val cueBodyTransform = MutableHeroBodyTransform()
    private val cuePreviousBodyTransform = MutableHeroBodyTransform()

    /**
     * Null while no scene geometry is known; clampReactionBody then uses a body scale of 1.
     */
    private var geometry: HeroSceneGeometry? = null
    /**
     * Only beginResume increments this; submitInput and onClosedFrameDrawn reject anything
     * carrying another value.
     */
    var sessionEpoch = initialSessionEpoch
        private set
    private var policy = HeroPolicy()
    private var quality = config.quality
    /**
     * Recomputed by refreshSensorRegistration after policy changes and frames; it is forced false
     * on suspend, when an egg is queued and when an egg starts.
     */
    var sensorRegistrationAllowed = false
        private set

    private var disposed = false
    /**
     * Starts at 1 so that 0 can mean no instance in expressionFxReadyInstanceId and
     * topologySuppressedScoreInstanceId.
     */
    private var nextBehaviorInstanceId = 1L
    private var frameSequence = 0L
    /**
     * hasLastActiveNanos is cleared by beginResume, so the next advance neither compares against
     * pre-suspend time nor treats the pause as a long gap; latestActiveNanos keeps the last known
     * value so currentActiveNanos still has a time to report while the flag is false.
     */
    private var hasLastActiveNanos = false
    private var lastActiveNanos = 0L
    private var latestActiveNanos = 0L
    private var lastSuspendReason: SuspendReason? = null
    /**
     * Elapsed time at which the last behavior started; Long.MIN_VALUE means none yet, and
     * reactionCooldownReady then passes at once.
     */
    private var lastReactionStartedElapsedNanos = Long.MIN_VALUE
    /**
     * Only one egg can wait at a time; queueEggCandidate replaces it only with a higher-priority
     * id.
     */
    private var pendingEggBehaviorId: BehaviorId? = null
    private var pendingEggElapsedNanos = 0L
    private var pendingEggRequiresSensorGate = false
    /**
     * A click held during the 400 ms reaction cooldown; maybeStartPendingReaction replays it only
     * within 500 ms of receipt, and a newer held click overwrites it.
     */
    private var pendingReaction: HeroInput? = null
    private var pendingReactionReceivedElapsedNanos = 0L
    private var pendingReactionIsBurstTap = false
    private var pendingReactionPriorPhysicalQuietEligible: Boolean? = null
    /**
     * Set only by startSootheRecovery to 450 ms of active time ahead; while isRecovering is true,
     * clicks, queued eggs and debug expressions are refused.
     */
    private var recoveringUntilActiveNanos = Long.MIN_VALUE
    private var pendingHaptic = false
    /**
     * Haptic throttle: after a haptic is emitted, no new one can be queued until 350 ms of elapsed
     * time have passed.
     */
    private var hapticAllowedAfterElapsedNanos = Long.MIN_VALUE
    /**
     * The gaze last written to the frame, handed to faceTrack.startScore so a new score begins
     * from what was on screen; writeStaticFace zeros it.
     */
    private var presentedGazeXEyeWidths = 0f
    private var presentedGazeYEyeHeights = 0f
    var currentBehaviorInstanceId = 0L
        private set
    /**
     * Instance and active time at which a rich expression first met the FX thresholds; 0 and
     * Long.MIN_VALUE mean not ready, and particle and accent gating read both.
     */
    private var expressionFxReadyInstanceId = 0L
    private var expressionFxReadyActiveNanos = Long.MIN_VALUE
    /**
     * A single slot for one anchor-attached Dizzy particle cue waiting on the eye topology gate; a
     * later delayed cue overwrites an earlier one.
     */
    private var delayedTopologyParticleCue: HeroParticleCue? = null
    private var delayedTopologyScore: HeroActiveScore? = null
    private var delayedTopologyAtmosphereScore: HeroActiveScore? = null
    /**
     * Gate state for a Dizzy score: armed in startAtmosphereForScore with a deadline 400 ms after
     * score start, resolved in resolveTopologyGate, and cleared or suppressed on expiry, timeout
     * or reset.
     */
    private var topologyGateScore: HeroActiveScore? = null
    private var topologyGateResolved = false
    private var topologyGateDelayNanos = 0L
    private var topologyGateReadyAtActiveNanos = Long.MIN_VALUE
    private var topologyAdjustedActiveScore: HeroActiveScore? = null
    /**
     * A Dizzy instance whose anchor-attached particles are dropped after its gate timed out or its
     * FX expired; 0 when none.
     */
    private var topologySuppressedScoreInstanceId = 0L
    private var topologyGateDeadlineActiveNanos = 0L

    /**
     * The body scale is pushed on every call, even when the coordinate space is unchanged.
     */
    fun setGeometry(geometry: HeroSceneGeometry?) {
        val geometryChanged = heroCoordinateSpaceChanged(this.geometry, geometry)
        this.geometry = geometry
        bodyTrack.setGeometryScaleK(geometry?.bodyScaleK ?: 1f)
        // When geometry goes null or heroCoordinateSpaceChanged reports a change, effects placed
        // in the old coordinates are cleared, the topology gate and expression readiness reset,
        // and the running score stops issuing FX cues; epoch 0 is passed to the tracks when
        // geometry is null.
        if (geometry == null || geometryChanged) {
            particleSystem.clear()
            atmosphereTrack.clearGeometry(geometry?.geometryEpoch ?: 0L)
            accentTrack.clearGeometry(geometry?.geometryEpoch ?: 0L)
            clearTopologyGate()
            clearExpressionFxReady()
            scorePlayer.suppressFutureFxCues()
            scorePlayer.clearPendingParticleCues()
        }
    }

    /**
     * Applies a new policy and reacts to what changed; elapsedNowNanos feeds the sensor
     * registration refresh and the possible suspend.
     */
    fun updatePolicy(policy: HeroPolicy, elapsedNowNanos: Long) {
        val wasTemporarilyInactive = temporarilyInactive(this.policy)
        val wasFaceMotionAllowed = this.policy.faceMotionAllowed
        val isTemporarilyInactive = temporarilyInactive(policy)
        val faceMotionTurnedOn = !wasFaceMotionAllowed && policy.faceMotionAllowed
        val faceMotionTurnedOff = wasFaceMotionAllowed && !policy.faceMotionAllowed
        this.policy = policy
        // Since faceMotionTurnedOff implies faceMotionAllowed is false, this runs whenever face
        // motion is not allowed and the view is not just temporarily inactive, cancelling the
        // score, queued input, rich expression and decorations.
        if ((faceMotionTurnedOff || !policy.faceMotionAllowed) && !isTemporarilyInactive) {
            clearFacePresentation(currentActiveNanos())
        }
        // Blinks are rescheduled only when face motion turns on while the view is active both
        // before and after the change.
        if (faceMotionTurnedOn && !isTemporarilyInactive && !wasTemporarilyInactive) {
            blinkTrack.reschedule(currentActiveNanos())
        }
        refreshSensorRegistration(elapsedNowNanos)
        // Because && binds tighter than ||, this suspends whenever base or rig is not ready, or
        // when motion is not allowed and the view is not temporarily inactive; for example, motion
        // off with the surface inactive does not suspend, and advance then projects a temporarily
        // inactive frame.
        if (!policy.baseReady || !policy.rigReady || !policy.motionAllowed && !isTemporarilyInactive) {
            suspendSession(SuspendReason.PolicyStatic, elapsedNowNanos)
        }
    }

    /**
     * A repeat of the current quality is a no-op; Off also stops future FX cues of the running
     * score, and Off or fxAllowed false clears decorations at once.
     */
    fun updateQuality(nextQuality: HeroQuality) {
        if (quality == nextQuality) return
        quality = nextQuality
        particleSystem.updateQuality(nextQuality)
        atmosphereTrack.updateQuality(nextQuality)
        accentTrack.updateQuality(nextQuality)
        if (nextQuality == HeroQuality.Off) scorePlayer.suppressFutureFxCues()
        if (nextQuality == HeroQuality.Off || !policy.fxAllowed) clearDecorativeState()
    }

    /**
     * Receipt from the renderer that a closed-eye blink frame was drawn; it is refused after
     * dispose, from another session, or for token 0, which advance writes when no receipt is
     * wanted.
     */
    fun onClosedFrameDrawn(receiptSessionEpoch: Long, blinkDrawToken: Long): Boolean {
        if (disposed || receiptSessionEpoch != sessionEpoch || blinkDrawToken == 0L) return false
        return blinkTrack.onClosedFrameDrawn(blinkDrawToken)
    }

    /**
     * Checks run in a fixed order: disposed gives Unavailable, a wrong epoch gives Stale, a
     * repeated id gives Duplicate. markConsumed runs before dispatch, so an event's id is recorded
     * even when its handler then refuses it, and a resend of that id returns Duplicate.
     */
    fun submitInput(input: HeroInput): HeroInputDecision {
        if (disposed) return HeroInputDecision.Unavailable
        if (input.sessionEpoch != sessionEpoch) return HeroInputDecision.Stale
        if (isDuplicate(input)) return HeroInputDecision.Duplicate
        markConsumed(input)
        return when (input) {
            is HeroInput.PhysicalPress -> handlePress(input)
            is HeroInput.PhysicalTap -> handlePhysicalTap(input)
            is HeroInput.SemanticClick, is HeroInput.KeyboardClick ->
                handleOrdinaryClick(input, isBurstTap = false)
            is HeroInput.SensorEgg -> handleSensorEgg(input)
            is HeroInput.DebugBehavior -> handleDebugBehavior(input)
            is HeroInput.DebugExpression -> handleDebugExpression(input, currentActiveNanos())
        }
    }

    /**
     * Same filters as submitInput, but the caller supplies the active time instead of
     * currentActiveNanos.
     */
    fun submitDebugExpression(input: HeroInput.DebugExpression, activeNanos: Long): HeroInputDecision {
        if (disposed) return HeroInputDecision.Unavailable
        if (input.sessionEpoch != sessionEpoch) return HeroInputDecision.Stale
        if (isDuplicate(input)) return HeroInputDecision.Duplicate
        markConsumed(input)
        return handleDebugExpression(input, activeNanos)
    }

    /**
     * Must be called once per frame with non-decreasing activeNanos; it fills every frame field it
     * owns and leaves the previous frame's values only in the temporarily inactive and
     * repeated-time paths.
     */
    fun advance(activeNanos: Long, elapsedNowNanos: Long, out: MutableHeroFrame) {
        val previousActiveNanos = lastActiveNanos
        val hadPreviousActiveNanos = hasLastActiveNanos
        // The sequence increments on every call, static and repeated frames included.
        frameSequence++
        out.frameSequence = frameSequence
        out.sessionEpoch = sessionEpoch
        out.fxQuality = quality
        // Reset each frame so a haptic or blink receipt is reported in only one frame.
        out.hapticCue = null
        out.blinkDrawToken = 0L

        // Without base or rig, queued input is dropped and a static fallback frame is written; the
        // active-time bookkeeping is left untouched.
        if (disposed || !policy.baseReady || !policy.rigReady) {
            clearPendingReaction()
            pendingEggBehaviorId = null
            pendingEggRequiresSensorGate = false
            writeStatic(out)
            return
        }

        // With motion disallowed, a temporarily inactive view that has drawn before keeps HeroV3
        // and only the mode, instance id and quality are rewritten, so face, body and decorations
        // stay as the caller's frame last held them; otherwise a static frame is written.
        if (!policy.motionAllowed) {
            clearPendingReaction()
            pendingEggBehaviorId = null
            pendingEggRequiresSensorGate = false
            if (temporarilyInactive(policy) && hasLastActiveNanos) {
                projectTemporarilyInactiveFrame(out)
            } else {
                writeStatic(out)
            }
            return
        }

        // A repeated or backward active time advances nothing; for example, two frames at the same
        // activeNanos make the second only re-project disabled channels, and lastActiveNanos is
        // not changed.
        if (hadPreviousActiveNanos && activeNanos <= previousActiveNanos) {
            projectDisabledChannels(out)
            return
        }

        if (hadPreviousActiveNanos) {
            val elapsed = activeNanos - previousActiveNanos
            // A long frame gap drops volatile state and eases back to rest.
            if (elapsed > 250_000_000L) {
                // Gaps over 250 ms never reach the director; for example, a 300 ms gap takes this
                // branch, while a 16 ms frame adds 16 ms to the director's tally below.
                clearVolatileState(activeNanos, keepCooldowns = true)
                startInterruptedRecovery(activeNanos)
            } else {
                director.recordActiveDelta(elapsed)
            }
        }
        // Updated before queued work starts, so startBehavior and the recovery checks see this
        // frame's time through currentActiveNanos.
        lastActiveNanos = activeNanos
        latestActiveNanos = activeNanos
        hasLastActiveNanos = true

        // The egg step runs first; the reaction step then sees any score or rich-expression state
        // it left and may drop the held click.
        maybeStartPendingEgg(activeNanos, elapsedNowNanos)
        maybeStartPendingReaction(elapsedNowNanos)
        val fxFrame = scorePlayer.advance(activeNanos)
        val active = scorePlayer.activeScore
        if (active != null) {
            // Each blink cue due this frame becomes a request owned by the score instance, so
            // cancelFutureRequest on that instance can later withdraw it.
            for (i in 0 until fxFrame.blinkCount) {
                val cue = fxFrame.blinkAt(i)
                if (active.score.gestureEgg || !richExpressionTrack.active) {
                    blinkTrack.requestBlink(activeNanos, active.instanceId, cue.targetEyeMode)
                }
            }
        }

        out.renderMode = HeroRenderMode.HeroV3
        // With no active score the last started instance id is still reported.
        out.behaviorInstanceId = active?.instanceId ?: currentBehaviorInstanceId
        if (policy.faceAllowed) {
            faceTrack.sample(active, activeNanos, out.face, out.gaze)
            // A true result from the rich expression sample asks for a blink back to the Normal
            // eye mode.
            if (richExpressionTrack.sample(activeNanos, out.face)) {
                blinkTrack.requestBlink(activeNanos, currentBehaviorInstanceId, HeroEyeMode.Normal)
            }
            // Spontaneous blinks are off during a gesture egg or a rich expression; the first
            // frame after a reset assumes a 16,666,667 ns interval.
            blinkTrack.advance(
                activeNanos = activeNanos,
                presentedFrameIntervalNanos = presentedFrameIntervalNanos(
                    hadPreviousActiveNanos = hadPreviousActiveNanos,
                    previousActiveNanos = previousActiveNanos,
                    activeNanos = activeNanos,
                ),
                out = out.face,
                spontaneousAllowed = active?.score?.gestureEgg != true && !richExpressionTrack.active,
            )
            // The renderer echoes this token to onClosedFrameDrawn once the closed frame is shown.
            out.blinkDrawToken = blinkTrack.closedFrameReceiptToken
            // Runs after the blink advance so the eye topology check sees this frame's blink
            // state.
            resolveExpressionFxReady(active, activeNanos, out.face)
            gazeTrack.advance(activeNanos, blockedByBehavior = active != null, out = out.gaze)
            out.classicExpression.clear()
        } else {
            writeStaticFace(out)
        }
        // Saved after the face section, so it holds zeros when the face is disallowed.
        presentedGazeXEyeWidths = out.gaze.xEyeWidths
        presentedGazeYEyeHeights = out.gaze.yEyeHeights
        if (policy.bodyAllowed) {
            bodyTrack.sample(activeNanos, out.body)
            // Gaze body follow is added only with the face allowed, and the reaction clamp is
            // applied last so it bounds the combined pose.
            if (policy.faceAllowed) gazeTrack.addBodyFollowAt(activeNanos, out.body)
            active?.let { clampReactionBody(out.body, it.score.gestureEgg) }
        } else {
            out.body.setFrom(HeroPose.Neutral)
        }
        // Resolved before particle cues, so a gate that opens this frame lets waiting cues through
        // in the same frame.
        resolveTopologyGate(activeNanos)
        // Earlier deferred cues are tried before this frame's cues; when decorative FX are off,
        // this frame's particle cues are not processed at all.
        if (active != null && decorativeFxAllowed) {
            processPendingParticleCues(active, activeNanos)
            for (i in 0 until fxFrame.particleCount) {
                processParticleCue(
                    score = active,
                    cue = fxFrame.particleAt(i),
                    nominalBirthActiveNanos = fxFrame.particleNominalBirthAt(i),
                    activeNanos = activeNanos,
                )
            }
        }
        if (decorativeFxAllowed) {
            // The delayed Dizzy cue is flushed before sampling so a particle emitted now appears
            // in this frame's output.
            flushDelayedTopologyCue(activeNanos)
            atmosphereTrack.sample(activeNanos, geometry, out.body, out.atmospheres)
            atmosphereTrack.sample(activeNanos, out.atmosphere)
            // Accents stay hidden until the Dizzy gate resolves or the rich expression is ready.
            if (accentOutputAllowed(active, activeNanos)) {
                accentTrack.sample(activeNanos, geometry, out.body, out.accents)
            } else {
                out.accents.clear()
            }
            particleSystem.writeFrame(activeNanos, out, geometry, out.body)
            // Dizzy FX end 1.58 s after score start: a score started at 10.00 s has every
            // decoration cleared from 11.58 s on, even while it still plays.
            if (isDizzyFxExpired(active, activeNanos)) {
                particleSystem.clear()
                atmosphereTrack.clear()
                accentTrack.clear()
                out.clearDecorations()
            }
        } else {
            clearDecorativeState(out)
        }

        // A queued haptic fires on the first frame at or after the throttle time; the throttle
        // then moves 350 ms ahead, and queueHaptic drops taps inside that window rather than
        // delaying them.
        if (pendingHaptic && elapsedNowNanos >= hapticAllowedAfterElapsedNanos) {
            out.hapticCue = HeroHapticCue.Tap
            pendingHaptic = false
            hapticAllowedAfterElapsedNanos = elapsedNowNanos + 350_000_000L
        }
        // finishScore is called on every frame while the score reports completion.
        if (scorePlayer.isComplete(activeNanos)) {
            bodyTrack.finishScore(activeNanos)
        }
        refreshSensorRegistration(elapsedNowNanos)
    }

    /**
     * Dispose marks the engine disposed for good; PolicyStatic and Dispose force every track
     * static, while other reasons end the body score softly. Reaction cooldowns survive, and the
     * reason is kept for beginResume.
     */
    fun suspendSession(reason: SuspendReason, elapsedNowNanos: Long) {
        if (reason == SuspendReason.Dispose) disposed = true
        lastSuspendReason = reason
        clearVolatileState(
            activeNanos = currentActiveNanos(),
            keepCooldowns = true,
            forceInternalStatic = reason == SuspendReason.PolicyStatic || reason == SuspendReason.Dispose,
        )
        sensorRegistrationAllowed = false
    }

    /**
     * A new epoch makes inputs and blink receipts from before the suspend Stale, and per-source id
     * tracking restarts; clearing hasLastActiveNanos keeps the paused span from being taken as a
     * long frame gap.
     */
    fun beginResume(elapsedNowNanos: Long) {
        if (disposed) return
        sessionEpoch++
        latestEventIds.fill(Long.MIN_VALUE)
        for (i in sourceHasEvent.indices) sourceHasEvent[i] = false
        val activeNanos = currentActiveNanos()
        hasLastActiveNanos = false
        clearTopologyGate()
        clearExpressionFxReady()
        blinkTrack.cancelFutureRequest(currentBehaviorInstanceId)
        blinkTrack.reschedule(activeNanos)
        gazeTrack.reschedule(activeNanos)
        // Only an Inactive or LongFrameGap suspend eases face and body back; PolicyStatic and
        // Dispose already forced the tracks static.
        if (lastSuspendReason == SuspendReason.Inactive || lastSuspendReason == SuspendReason.LongFrameGap) {
            richExpressionTrack.cancel(activeNanos)
            if (outOfNormalEyeTopology()) {
                blinkTrack.requestBlink(activeNanos, currentBehaviorInstanceId, HeroEyeMode.Normal)
            }
            bodyTrack.startRecovery(activeNanos, BodyResumeRecoveryNanos)
            faceTrack.startRecovery(activeNanos, FaceResumeRecoveryNanos)
        }
        lastSuspendReason = null
        refreshSensorRegistration(elapsedNowNanos)
    }

    /**
     * Irreversible: every public entry point returns early once disposed is set.
     */
    fun dispose() {
        suspendSession(SuspendReason.Dispose, 0L)
    }

    private fun handlePress(input: HeroInput.PhysicalPress): HeroInputDecision {
        // A press needs both the body and the face channel.
        if (!policy.bodyAllowed || !policy.faceAllowed) return HeroInputDecision.Unavailable
        bodyTrack.setPressed(input.pressed, currentActiveNanos(), scorePlayer.isGestureEgg())
        return HeroInputDecision.Accepted()
    }

    /**
     * Handles a physical tap, which can soothe a running egg, feed the tap-burst recognizer and
     * raise a PlayfulAngry egg, or fall through to an ordinary click.
     */
    private fun handlePhysicalTap(input: HeroInput.PhysicalTap): HeroInputDecision {
        if (!policy.clickAllowed) return HeroInputDecision.Unavailable
        val duration = input.upUptimeMillis - input.downUptimeMillis
        // A negative or too-long press is not a tap; the burst is reset so it cannot link taps on
        // either side.
        if (duration < 0L || duration > config.tapBurst.maxTapDurationMillis) {
            tapBurstRecognizer.reset()
            return HeroInputDecision.Stale
        }
        // The pressed pose is released before anything else, so every valid tap ends it.
        bodyTrack.setPressed(false, currentActiveNanos())
        // During a gesture egg a tap soothes it, unless the egg is still in its protected span.
        if (scorePlayer.isGestureEgg()) {
            if (scorePlayer.isProtected(currentActiveNanos())) return HeroInputDecision.Protected
            startSootheRecovery(currentActiveNanos())
            queueHaptic(input.receivedElapsedNanos)
            return HeroInputDecision.Accepted()
        }
        if (isRecovering(currentActiveNanos())) return HeroInputDecision.Protected

        val burst = tapBurstRecognizer.processTap(
            upUptimeMillis = input.upUptimeMillis,
            durationMillis = duration,
            eligibleForEgg = true,
        )
        // Annoyance is raised toward the burst gain over 80 ms.
        if (burst.annoyanceGain > 0f) {
            faceTrack.setAnnoyance(
                target = burst.annoyanceGain,
                activeNanos = currentActiveNanos(),
                durationNanos = 80_000_000L,
            )
        }
        // The tap is recorded before the cooldown check, so a tap refused with Cooldown still
        // counts for the director.
        if (burst.angryCandidate) {
            director.recordPhysicalTap(input.receivedElapsedNanos)
            if (!director.canStartEgg(BehaviorId.PlayfulAngry, input.receivedElapsedNanos)) {
                return HeroInputDecision.Cooldown
            }
            queueEggCandidate(BehaviorId.PlayfulAngry, input.receivedElapsedNanos)
            queueHaptic(input.receivedElapsedNanos)
            return HeroInputDecision.Accepted(BehaviorId.PlayfulAngry)
        }
        // Read before this tap is recorded below, so it reflects only the earlier taps.
        val priorPhysicalQuietEligible = director.physicalQuietEligible(input.receivedElapsedNanos)
        val decision = handleOrdinaryClick(
            input = input,
            isBurstTap = burst.qualifiedTapCount >= 2,
            priorPhysicalQuietEligible = priorPhysicalQuietEligible,
        )
        director.recordPhysicalTap(input.receivedElapsedNanos)
        // Haptics follow accepted or coalesced taps only, not Protected, Cooldown or Unavailable
        // ones.
        if (decision is HeroInputDecision.Accepted || decision is HeroInputDecision.Coalesced) {
            queueHaptic(input.receivedElapsedNanos)
        }
        return decision
    }

    /**
     * Shared click path for semantic, keyboard and physical taps; priorPhysicalQuietEligible is
     * null for non-physical input.
     */
    private fun handleOrdinaryClick(
        input: HeroInput,
        isBurstTap: Boolean,
        priorPhysicalQuietEligible: Boolean? = null,
    ): HeroInputDecision {
        if (!policy.clickAllowed) return HeroInputDecision.Unavailable
        if (scorePlayer.isGestureEgg() && scorePlayer.isProtected(currentActiveNanos())) {
            return HeroInputDecision.Protected
        }
        // Reached only when the egg is no longer protected, so the click ends the egg through
        // soothe recovery.
        if (scorePlayer.isGestureEgg()) {
            startSootheRecovery(currentActiveNanos())
            return HeroInputDecision.Accepted()
        }
        if (isRecovering(currentActiveNanos())) return HeroInputDecision.Protected

        val elapsed = input.receivedElapsedNanos
        // While a rich expression plays, a click is reported Coalesced but is not kept for replay.
        if (richExpressionTrack.active) {
            return HeroInputDecision.Coalesced()
        }
        // Inside the 400 ms cooldown the click is held for replay, replacing any earlier held
        // click.
        if (!reactionCooldownReady(elapsed) || scorePlayer.isGestureEgg()) {
            pendingReaction = input
            pendingReactionReceivedElapsedNanos = elapsed
            pendingReactionIsBurstTap = isBurstTap
            pendingReactionPriorPhysicalQuietEligible = priorPhysicalQuietEligible
            return HeroInputDecision.Coalesced()
        }
        val id = director.chooseClickBehavior(
            elapsedNowNanos = elapsed,
            isBurstTap = isBurstTap,
            annoyanceActive = faceTrack.annoyanceGain > 0f,
            priorPhysicalQuietEligible = priorPhysicalQuietEligible,
        )
        startBehavior(id, currentActiveNanos(), elapsed)
        return HeroInputDecision.Accepted(id)
    }

    /**
     * Only Dizzy and InvertedFluster are sensor eggs; the sensor gate makes the queued egg drop if
     * the sensor policy is revoked before it starts.
     */
    private fun handleSensorEgg(input: HeroInput.SensorEgg): HeroInputDecision {
        if (input.behaviorId != BehaviorId.Dizzy && input.behaviorId != BehaviorId.InvertedFluster) {
            return HeroInputDecision.Unavailable
        }
        if (!policy.sensorPolicyAllowed) return HeroInputDecision.Unavailable
        if (scorePlayer.isGestureEgg()) return HeroInputDecision.Protected
        if (!director.canStartEgg(input.behaviorId, input.receivedElapsedNanos)) {
            return HeroInputDecision.Cooldown
        }
        queueEggCandidate(input.behaviorId, input.receivedElapsedNanos, requiresSensorGate = true)
        return HeroInputDecision.Accepted(input.behaviorId)
    }

    /**
     * Gesture eggs still pass the queued-egg checks in maybeStartPendingEgg; other behaviors start
     * immediately unless a rich expression is active.
     */
    private fun handleDebugBehavior(input: HeroInput.DebugBehavior): HeroInputDecision {
        val score = HeroBehaviorScores.requireScore(input.behaviorId)
        if (score.gestureEgg) {
            queueEggCandidate(input.behaviorId, input.receivedElapsedNanos)
        } else {
            if (richExpressionTrack.active) return HeroInputDecision.Coalesced()
            startBehavior(input.behaviorId, currentActiveNanos(), input.receivedElapsedNanos)
        }
        return HeroInputDecision.Accepted(input.behaviorId)
    }

    private fun handleDebugExpression(input: HeroInput.DebugExpression, activeNanos: Long): HeroInputDecision {
        if (!policy.faceAllowed) return HeroInputDecision.Unavailable
        // A negative rich variant index marks a non-rich eye mode, which cannot be shown as an
        // explicit expression.
        if (input.expressionMode.richVariantIndex < 0) return HeroInputDecision.Unavailable
        if (scorePlayer.isGestureEgg()) return HeroInputDecision.Protected
        if (richExpressionTrack.active) return HeroInputDecision.Coalesced()
        if (isRecovering(activeNanos)) return HeroInputDecision.Protected
        // Plays WarmAcknowledge with the requested eye mode and keeps it out of the director's
        // behavior history.
        val started = startBehavior(
            id = BehaviorId.WarmAcknowledge,
            activeNanos = activeNanos,
            elapsedNowNanos = input.receivedElapsedNanos,
            explicitExpressionMode = input.expressionMode,
            recordDirectorBehavior = false,
        )
        return if (started) HeroInputDecision.Accepted(BehaviorId.WarmAcknowledge) else HeroInputDecision.Unavailable
    }

    /**
     * Priority is InvertedFluster 3, Dizzy 2, PlayfulAngry 1; equal priority keeps the first. For
     * example, PlayfulAngry queued and then Dizzy leaves Dizzy with its own time and sensor-gate
     * flag. Sensor registration is switched off while an egg waits.
     */
    private fun queueEggCandidate(
        id: BehaviorId,
        elapsedNowNanos: Long,
        requiresSensorGate: Boolean = false,
    ) {
        val existing = pendingEggBehaviorId
        if (existing == null || priorityOf(id) > priorityOf(existing)) {
            pendingEggBehaviorId = id
            pendingEggElapsedNanos = elapsedNowNanos
            pendingEggRequiresSensorGate = requiresSensorGate
        }
        sensorRegistrationAllowed = false
    }

    private fun maybeStartPendingEgg(activeNanos: Long, elapsedNowNanos: Long) {
        val id = pendingEggBehaviorId ?: return
        // By precedence the sensor-policy test applies only to sensor-gated eggs; any failing
        // condition drops the queued egg rather than retrying it.
        if (pendingEggRequiresSensorGate && !policy.sensorPolicyAllowed ||
            !policy.clickAllowed ||
            scorePlayer.isGestureEgg() ||
            isRecovering(activeNanos) ||
            !director.canStartEgg(id, elapsedNowNanos)
        ) {
            pendingEggBehaviorId = null
            pendingEggRequiresSensorGate = false
            return
        }
        // A rich expression has to wind down before the egg can start.
        if (richExpressionTrack.active) {
            // The egg stays queued and is retried each frame until the rich expression is no
            // longer active; when cancel returns true, pending blinks are withdrawn, the eyes are
            // asked back to Normal and the current FX are cancelled.
            if (richExpressionTrack.cancel(activeNanos)) {
                blinkTrack.cancelFutureRequest(currentBehaviorInstanceId)
                if (outOfNormalEyeTopology()) {
                    blinkTrack.requestBlink(activeNanos, currentBehaviorInstanceId, HeroEyeMode.Normal)
                }
                cancelCurrentFxAt(activeNanos)
                clearExpressionFxReady()
            }
            return
        }
        pendingEggBehaviorId = null
        pendingEggRequiresSensorGate = false
        startBehavior(
            id = id,
            activeNanos = activeNanos,
            elapsedNowNanos = elapsedNowNanos,
        )
    }

    /**
     * Returns false without starting when an ordinary behavior meets an active rich expression,
     * when an egg gets an explicit mode, or when the rich expression fails to start. Past the
     * first check a new instance id is taken and made current even if a later check returns false.
     */
    private fun startBehavior(
        id: BehaviorId,
        activeNanos: Long,
        elapsedNowNanos: Long,
        explicitExpressionMode: HeroEyeMode? = null,
        recordDirectorBehavior: Boolean = true,
    ): Boolean {
        var score = HeroBehaviorScores.requireScore(id)
        if (!score.gestureEgg && richExpressionTrack.active) return false
        // Blink requests owned by the previous instance are withdrawn before the id changes.
        blinkTrack.cancelFutureRequest(currentBehaviorInstanceId)
        val instanceId = nextBehaviorInstanceId++
        currentBehaviorInstanceId = instanceId
        clearExpressionFxReady()
        if (score.gestureEgg) {
            if (explicitExpressionMode != null) return false
            richExpressionTrack.cancel(activeNanos)
            // An egg returns a rich eye variant to Normal before its own score plays.
            if (blinkTrack.currentEyeMode.richVariantIndex >= 0) {
                blinkTrack.requestBlink(activeNanos, instanceId, HeroEyeMode.Normal)
            }
        } else {
            // An ordinary behavior first starts a rich expression; the score is then swapped for
            // that variant's score, and the target eye mode is the explicit mode, else the FX spec
            // mode, else the first eye mode whose rich variant index matches.
            val started = explicitExpressionMode?.let {
                richExpressionTrack.startExplicit(it, activeNanos, instanceId)
            } ?: (richExpressionTrack.start(activeNanos, instanceId) != null)
            if (!started) return false
            score = HeroRichClickScores.forVariant(id, richExpressionTrack.variantIndex)
            val targetMode = explicitExpressionMode ?: score.fxSpec?.expressionMode
                ?: HeroEyeMode.entries.firstOrNull { it.richVariantIndex == richExpressionTrack.variantIndex }
            if (targetMode != null) {
                blinkTrack.requestBlink(
                    activeNanos = activeNanos,
                    ownerInstanceId = instanceId,
                    targetEyeMode = targetMode,
                )
            }
        }
        clearPendingReaction()
        // Starting any behavior ends a soothe recovery window.
        recoveringUntilActiveNanos = Long.MIN_VALUE
        // The reaction cooldown restarts for eggs as well as clicks.
        lastReactionStartedElapsedNanos = elapsedNowNanos
        gazeTrack.cancel(activeNanos)
        // Eggs get variant index -1, which particle and accent gating read as no expression
        // gating.
        scorePlayer.start(
            score = score,
            instanceId = instanceId,
            activeNanos = activeNanos,
            randomSign = random.nextSigned(HeroRandomStream.ReactionChoice),
            expressionVariantIndex = if (score.gestureEgg) -1 else richExpressionTrack.variantIndex,
        )
        // The tracks are started from the player's active score so they share its instance and
        // start time.
        scorePlayer.activeScore?.let {
            bodyTrack.startScore(it)
            faceTrack.startScore(it, presentedGazeXEyeWidths, presentedGazeYEyeHeights)
            startAtmosphereForScore(it)
        }
        if (recordDirectorBehavior) director.recordBehaviorStarted(id, elapsedNowNanos)
        // After an egg starts, its cooldown is recorded, the tap burst restarts so earlier taps
        // cannot trigger the next egg, and sensors stay off.
        if (score.gestureEgg) {
            director.recordEggCooldown(id, elapsedNowNanos)
            tapBurstRecognizer.reset()
            sensorRegistrationAllowed = false
        }
        return true
    }

    /**
     * Replays a held click: it is dropped during a rich expression, after 500 ms, or when clicks
     * are refused, and otherwise waits for the cooldown. For example, a click 100 ms after the
     * last start is held and replayed at 400 ms, 300 ms after receipt.
     */
    private fun maybeStartPendingReaction(elapsedNowNanos: Long) {
        if (pendingReaction == null) return
        if (richExpressionTrack.active) {
            clearPendingReaction()
            return
        }
        if (elapsedNowNanos - pendingReactionReceivedElapsedNanos > 500_000_000L) {
            clearPendingReaction()
            return
        }
        if (!policy.clickAllowed || scorePlayer.isGestureEgg() || isRecovering(currentActiveNanos())) {
            clearPendingReaction()
            return
        }
        if (!reactionCooldownReady(elapsedNowNanos)) return
        val isBurstTap = pendingReactionIsBurstTap
        val priorPhysicalQuietEligible = pendingReactionPriorPhysicalQuietEligible
        clearPendingReaction()
        val behaviorId = director.chooseClickBehavior(
            elapsedNowNanos = elapsedNowNanos,
            isBurstTap = isBurstTap,
            annoyanceActive = faceTrack.annoyanceGain > 0f,
            priorPhysicalQuietEligible = priorPhysicalQuietEligible,
        )
        startBehavior(behaviorId, currentActiveNanos(), elapsedNowNanos)
    }

    /**
     * Ends a gesture egg early: the body eases back over 320 ms, the face over 120 ms, and clicks
     * are Protected for the next 450 ms of active time.
     */
    private fun startSootheRecovery(activeNanos: Long) {
        richExpressionTrack.cancel(activeNanos)
        blinkTrack.cancelFutureRequest(currentBehaviorInstanceId)
        // Dizzy asks for a Normal blink even when the eye mode already reads Normal.
        if (blinkTrack.currentEyeMode != HeroEyeMode.Normal ||
            scorePlayer.activeScore?.score?.id == BehaviorId.Dizzy
        ) {
            blinkTrack.requestBlink(activeNanos, currentBehaviorInstanceId, HeroEyeMode.Normal)
        }
        // FX are cancelled before scorePlayer.cancel, while the active score still selects egg or
        // normal clamp limits for the cancel pose.
        cancelCurrentFxAt(activeNanos)
        scorePlayer.cancel()
        clearExpressionFxReady()
        bodyTrack.startRecovery(activeNanos, BodyResumeRecoveryNanos)
        faceTrack.startRecovery(activeNanos, FaceResumeRecoveryNanos)
        recoveringUntilActiveNanos = activeNanos + 450_000_000L
    }

    /**
     * Stops future cues and hands the particle, atmosphere and accent tracks the current body pose
     * with the current instance id, so their cancel can use where the body is now.
     */
    private fun cancelCurrentFxAt(activeNanos: Long) {
        scorePlayer.suppressFutureFxCues()
        scorePlayer.clearPendingParticleCues()
        if (policy.bodyAllowed) {
            bodyTrack.sampleAt(activeNanos, cueBodyTransform)
            if (policy.faceAllowed) gazeTrack.addBodyFollowAt(activeNanos, cueBodyTransform)
            scorePlayer.activeScore?.let { clampReactionBody(cueBodyTransform, it.score.gestureEgg) }
        } else {
            cueBodyTransform.setFrom(HeroPose.Neutral)
        }
        particleSystem.cancel(activeNanos, geometry, cueBodyTransform, currentBehaviorInstanceId)
        atmosphereTrack.cancel(currentBehaviorInstanceId, activeNanos, geometry, cueBodyTransform)
        accentTrack.cancel(currentBehaviorInstanceId, activeNanos, geometry, cueBodyTransform)
    }

    /**
     * Drops queued input, the score, decorations and gate state. forceInternalStatic snaps every
     * track static; otherwise only the body score and press end, so face and gaze continue from
     * where they are.
     */
    private fun clearVolatileState(
        activeNanos: Long,
        keepCooldowns: Boolean,
        forceInternalStatic: Boolean = false,
    ) {
        clearPendingReaction()
        pendingEggBehaviorId = null
        pendingEggRequiresSensorGate = false
        delayedTopologyParticleCue = null
        delayedTopologyScore = null
        delayedTopologyAtmosphereScore = null
        clearTopologyGate()
        recoveringUntilActiveNanos = Long.MIN_VALUE
        pendingHaptic = false
        tapBurstRecognizer.reset()
        scorePlayer.cancel()
        clearDecorativeState()
        if (forceInternalStatic) {
            richExpressionTrack.clear()
            blinkTrack.forceStatic()
            gazeTrack.forceStatic()
            bodyTrack.forceStatic()
            faceTrack.forceStatic()
        } else {
            bodyTrack.finishScore(activeNanos)
            bodyTrack.setPressed(false, activeNanos)
        }
        // Every call in this class passes keepCooldowns = true.
        if (!keepCooldowns) lastReactionStartedElapsedNanos = Long.MIN_VALUE
    }

    /**
     * Eases face and body back after an interruption without setting a recovery window, so clicks
     * are not refused afterwards.
     */
    private fun startInterruptedRecovery(activeNanos: Long) {
        richExpressionTrack.cancel(activeNanos)
        blinkTrack.cancelFutureRequest(currentBehaviorInstanceId)
        if (outOfNormalEyeTopology()) {
            blinkTrack.requestBlink(activeNanos, currentBehaviorInstanceId, HeroEyeMode.Normal)
        }
        bodyTrack.startRecovery(activeNanos, BodyResumeRecoveryNanos)
        faceTrack.startRecovery(activeNanos, FaceResumeRecoveryNanos)
    }

    private fun clearPendingReaction() {
        pendingReaction = null
        pendingReactionIsBurstTap = false
        pendingReactionPriorPhysicalQuietEligible = null
    }

    private fun clearExpressionFxReady() {
        expressionFxReadyInstanceId = 0L
        expressionFxReadyActiveNanos = Long.MIN_VALUE
    }

    /**
     * With a frame given, its decorations are cleared as well as the engine's state.
     */
    private fun clearDecorativeState(out: MutableHeroFrame? = null) {
        scorePlayer.clearPendingParticleCues()
        delayedTopologyParticleCue = null
        delayedTopologyScore = null
        delayedTopologyAtmosphereScore = null
        clearTopologyGate()
        clearExpressionFxReady()
        particleSystem.clear()
        atmosphereTrack.clear()
        accentTrack.clear()
        out?.clearDecorations()
    }

    /**
     * Ends all face-driven activity; the blink track is forced static while the body only finishes
     * its score and releases the press.
     */
    private fun clearFacePresentation(activeNanos: Long) {
        clearPendingReaction()
        pendingEggBehaviorId = null
        pendingEggRequiresSensorGate = false
        tapBurstRecognizer.reset()
        pendingHaptic = false
        richExpressionTrack.clear()
        blinkTrack.cancelFutureRequest(currentBehaviorInstanceId)
        blinkTrack.forceStatic()
        scorePlayer.cancel()
        clearDecorativeState()
        bodyTrack.finishScore(activeNanos)
        bodyTrack.setPressed(false, activeNanos)
    }

    /**
     * Decorations need both the fxAllowed policy flag and a quality other than Off.
     */
    private val decorativeFxAllowed: Boolean
        get() = policy.fxAllowed && quality != HeroQuality.Off

    // Expression FX may start once the rich expression is visible enough and the eyes have reopened.
    private fun resolveExpressionFxReady(
        score: HeroActiveScore?,
        activeNanos: Long,
        face: MutableHeroFace,
    ) {
        // Readiness belongs to one rich-expression instance and is cleared once no matching
        // expression score plays.
        if (score == null || score.score.gestureEgg || score.expressionVariantIndex < 0 ||
            !richExpressionTrack.active ||
            richExpressionTrack.activeInstanceId != score.instanceId
        ) {
            if (expressionFxReadyInstanceId != 0L) clearExpressionFxReady()
            return
        }
        // Readiness is latched once per instance.
        if (expressionFxReadyInstanceId == score.instanceId) return
        // Readiness needs expression gain of at least 0.85 and the eyes at least 60% reopened in
        // the new topology.
        if (face.richExpressionGain < RichExpressionFxGainThreshold ||
            !blinkTrack.isEyeTopologyReady(
                ownerInstanceId = score.instanceId,
                activeNanos = activeNanos,
                minOpeningProgress = EyeTopologyReopenThreshold,
            )
        ) {
            return
        }
        expressionFxReadyInstanceId = score.instanceId
        expressionFxReadyActiveNanos = activeNanos
        // Accents keep their time if ready within 100 ms of it, or else move to the action end.
        // With a start at 1000 ms and an accent at 200 ms, startsAt is 1200: ready at 1100 gives
        // 1200, ready at 1250 gives 1250, ready at 1350 gives the action end.
        val accents = score.score.fxSpec?.accents ?: emptyArray()
        for (accent in accents) {
            val startsAt = score.startedAtActiveNanos + accent.atNanos
            val birthAt = if (activeNanos <= startsAt + FxGateMaxDelayNanos) {
                startsAt.coerceAtLeast(activeNanos)
            } else {
                score.actionEndActiveNanos
            }
            accentTrack.setEffectiveBirth(score.instanceId, accent.cueId, birthAt)
        }
    }

    /**
     * Same rule as the expression accents, keyed on when the Dizzy gate resolved.
     */
    private fun resolveDizzyAccentBirths(
        score: HeroActiveScore,
        readyAtActiveNanos: Long,
    ) {
        val accents = score.score.fxSpec?.accents ?: return
        for (accent in accents) {
            val startsAt = score.startedAtActiveNanos + accent.atNanos
            val birthAt = if (readyAtActiveNanos <= startsAt + FxGateMaxDelayNanos) {
                readyAtActiveNanos.coerceAtLeast(startsAt)
            } else {
                score.actionEndActiveNanos
            }
            accentTrack.setEffectiveBirth(score.instanceId, accent.cueId, birthAt)
        }
    }

    /**
     * Cues of other instances are removed; the index advances only on Waiting, because a removal
     * shifts the next cue into the same slot.
     */
    private fun processPendingParticleCues(score: HeroActiveScore, activeNanos: Long) {
        var index = 0
        while (index < scorePlayer.pendingParticleCueCount) {
            if (scorePlayer.pendingParticleInstanceIdAt(index) != score.instanceId) {
                scorePlayer.removePendingParticleCueAt(index)
                continue
            }
            when (
                processParticleCue(
                    score = score,
                    cue = scorePlayer.pendingParticleCueAt(index),
                    nominalBirthActiveNanos = scorePlayer.pendingParticleNominalBirthAt(index),
                    activeNanos = activeNanos,
                )
            ) {
                ParticleCueGateResult.Waiting -> index++
                ParticleCueGateResult.Emitted,
                ParticleCueGateResult.Dropped -> scorePlayer.removePendingParticleCueAt(index)
            }
        }
    }

    /**
     * Emitted and Dropped both remove a pending cue; Waiting keeps it deferred in the score
     * player.
     */
    private fun processParticleCue(
        score: HeroActiveScore,
        cue: HeroParticleCue,
        nominalBirthActiveNanos: Long,
        activeNanos: Long,
    ): ParticleCueGateResult {
        val current = scorePlayer.activeScore ?: return ParticleCueGateResult.Dropped
        if (current.instanceId != score.instanceId) return ParticleCueGateResult.Dropped
        if (isDizzyFxExpired(score, activeNanos) || isTopologySuppressed(score, cue)) {
            return ParticleCueGateResult.Dropped
        }
        // A delayed cue moves into the topology slot and reports Emitted so the caller stops
        // tracking it; flushDelayedTopologyCue emits it later. A gate still unresolved past its
        // deadline drops the cue.
        if (topologyGateApplies(score, cue)) {
            if (shouldDelayForTopology(score, cue, activeNanos)) {
                delayedTopologyParticleCue = cue
                delayedTopologyScore = score
                return ParticleCueGateResult.Emitted
            }
            if (!topologyGateResolved && topologyGateScore?.instanceId == score.instanceId) {
                return ParticleCueGateResult.Dropped
            }
        }
        var birthActiveNanos = nominalBirthActiveNanos
        // Expression gating, with a nominal birth at 1000 ms and a late limit of 1100: not ready
        // at 1050 defers the cue, not ready at 1120 drops it, ready at 1080 emits at 1080, and
        // ready at 1150 drops it.
        if (score.expressionVariantIndex >= 0 && !score.score.gestureEgg) {
            val readyAt = if (expressionFxReadyInstanceId == score.instanceId) {
                expressionFxReadyActiveNanos
            } else {
                Long.MIN_VALUE
            }
            val lateLimit = birthActiveNanos + FxGateMaxDelayNanos
            if (readyAt == Long.MIN_VALUE) {
                return if (activeNanos <= lateLimit) {
                    scorePlayer.deferParticleCue(score, cue)
                    ParticleCueGateResult.Waiting
                } else {
                    ParticleCueGateResult.Dropped
                }
            }
            if (readyAt > lateLimit) return ParticleCueGateResult.Dropped
            birthActiveNanos = maxOf(birthActiveNanos, readyAt)
            if (birthActiveNanos > lateLimit) return ParticleCueGateResult.Dropped
        }
        // No particle is born at or after the action end.
        if (birthActiveNanos >= score.actionEndActiveNanos) return ParticleCueGateResult.Dropped
        val emitScore = scoreForFxBirth(topologyAdjustedScore(score), cue, birthActiveNanos)
        writeCueBodyAt(emitScore, cue, cueBodyTransform, cuePreviousBodyTransform)
        particleSystem.emit(
            cue = cue,
            score = emitScore,
            activeNanos = activeNanos,
            geometry = geometry,
            bodyAtCueNanos = cueBodyTransform,
            previousBodyAtCueNanos = cuePreviousBodyTransform,
        )
        return ParticleCueGateResult.Emitted
    }

    /**
     * Shifts the score start so the cue's offset lands on the birth time: a cue at 200 ms born at
     * 1250 ms gives a start of 1050 ms.
     */
    private fun scoreForFxBirth(
        score: HeroActiveScore,
        cue: HeroParticleCue,
        birthActiveNanos: Long,
    ): HeroActiveScore =
        score.shiftedToStart(birthActiveNanos - cue.atNanos)

    /**
     * True from 1.58 s of active time after a Dizzy score starts; false for null or any other
     * behavior.
     */
    private fun isDizzyFxExpired(score: HeroActiveScore?, activeNanos: Long): Boolean =
        score != null && score.score.id == BehaviorId.Dizzy &&
            activeNanos >= score.startedAtActiveNanos + DizzyFxExpiryNanos

    private enum class ParticleCueGateResult {
        Emitted,
        Waiting,
        Dropped,
    }

    /**
     * The static fallback: neutral body, static face, no decorations and no blink receipt.
     */
    private fun writeStatic(out: MutableHeroFrame) {
        out.renderMode = HeroRenderMode.StaticFallback
        out.behaviorInstanceId = currentBehaviorInstanceId
        out.fxQuality = quality
        out.blinkDrawToken = 0L
        out.body.setFrom(HeroPose.Neutral)
        writeStaticFace(out)
        out.classicExpression.clear()
        out.clearDecorations()
    }

    /**
     * Any one of an inactive surface, a paused lifecycle, lost window focus or a scene transition
     * counts as a temporary pause rather than a policy stop.
     */
    private fun temporarilyInactive(policy: HeroPolicy): Boolean =
        !policy.surfaceActive || !policy.lifecycleResumed ||
            !policy.windowFocused || policy.sceneTransitionActive

    /**
     * Leaves face, gaze, body and decorations as the frame already holds them.
     */
    private fun projectTemporarilyInactiveFrame(out: MutableHeroFrame) {
        out.renderMode = HeroRenderMode.HeroV3
        out.behaviorInstanceId = scorePlayer.activeScore?.instanceId ?: currentBehaviorInstanceId
        out.fxQuality = quality
    }

    /**
     * Also zeros the remembered presented gaze, so the next score starts from a centred gaze.
     */
    private fun writeStaticFace(out: MutableHeroFrame) {
        out.face.richVariantIndex = -1
        out.face.richExpressionGain = 0f
        out.face.eyeMode = HeroEyeMode.Normal
        out.face.blinkClosure = 0f
        out.face.baseAperture = 1f
        out.face.eyeHeightGain = 1f
        out.face.eyeTiltDegrees = 0f
        out.face.mouthMode = HeroMouthMode.Normal
        out.face.mouthModeProgress = 1f
        out.face.mouthOpenGain = 0f
        out.face.mouthWidthScale = 1f
        out.face.smileSag = 0f
        out.face.annoyanceGain = 0f
        out.gaze.xEyeWidths = 0f
        out.gaze.yEyeHeights = 0f
        presentedGazeXEyeWidths = 0f
        presentedGazeYEyeHeights = 0f
        out.classicExpression.clear()
    }

    /**
     * On a repeated frame time, only channels the policy now disallows are overwritten; allowed
     * channels keep their previous values.
     */
    private fun projectDisabledChannels(out: MutableHeroFrame) {
        out.renderMode = HeroRenderMode.HeroV3
        out.behaviorInstanceId = scorePlayer.activeScore?.instanceId ?: currentBehaviorInstanceId
        out.fxQuality = quality
        if (!policy.faceAllowed) writeStaticFace(out)
        if (!policy.bodyAllowed) out.body.setFrom(HeroPose.Neutral)
        if (!decorativeFxAllowed) clearDecorativeState(out)
    }

    /**
     * Sensors run only with policy consent, no gesture egg playing, no egg queued and the shared
     * egg cooldown ready.
     */
    private fun refreshSensorRegistration(elapsedNowNanos: Long) {
        sensorRegistrationAllowed =
            policy.sensorPolicyAllowed &&
                !scorePlayer.isGestureEgg() &&
                pendingEggBehaviorId == null &&
                director.sharedEggCooldownReady(elapsedNowNanos)
    }

    /**
     * A cue waits while the gate is unresolved and its deadline has not passed, or while the gated
     * emit time is still ahead.
     */
    private fun shouldDelayForTopology(
        score: HeroActiveScore,
        cue: HeroParticleCue,
        activeNanos: Long,
    ): Boolean =
        topologyGateApplies(score, cue) &&
            ((!topologyGateResolved && activeNanos <= topologyGateDeadlineActiveNanos) ||
                (activeNanos < topologyParticleEmitAt(score, cue)))

    // Anchor-attached dizzy particles wait until the eyes have reached the dizzy loop.
    private fun topologyGateApplies(
        score: HeroActiveScore,
        cue: HeroParticleCue,
    ): Boolean =
        score.score.id == BehaviorId.Dizzy &&
            cue.coordinateMode == HeroParticleCoordinateMode.AnchorAttached &&
            (topologyGateScore?.instanceId == score.instanceId ||
                blinkTrack.currentEyeMode != HeroEyeMode.DizzyLoop)

    /**
     * Emits the held Dizzy cue once the gate resolves and its emit time is reached; expiry or
     * suppression discards it.
     */
    private fun flushDelayedTopologyCue(activeNanos: Long) {
        val cue = delayedTopologyParticleCue ?: return
        val score = delayedTopologyScore ?: return
        if (isDizzyFxExpired(score, activeNanos) || isTopologySuppressed(score, cue)) {
            delayedTopologyParticleCue = null
            delayedTopologyScore = null
            return
        }
        if (topologyGateScore?.instanceId == score.instanceId && !topologyGateResolved) return
        val emitAt = topologyParticleEmitAt(score, cue)
        if (activeNanos < emitAt) return
        val emitScore = scoreForFxBirth(topologyAdjustedScore(score), cue, emitAt)
        writeCueBodyAt(emitScore, cue, cueBodyTransform, cuePreviousBodyTransform)
        particleSystem.emit(
            cue = cue,
            score = emitScore,
            activeNanos = activeNanos,
            geometry = geometry,
            bodyAtCueNanos = cueBodyTransform,
            previousBodyAtCueNanos = cuePreviousBodyTransform,
        )
        delayedTopologyParticleCue = null
        delayedTopologyScore = null
    }

    /**
     * Samples the body at the cue's nominal time and one 60 Hz frame earlier, the earlier sample
     * serving for anchor velocity; both get the same gaze follow and clamp.
     */
    private fun writeCueBodyAt(
        score: HeroActiveScore,
        cue: HeroParticleCue,
        out: MutableHeroBodyTransform,
        previousOut: MutableHeroBodyTransform? = null,
    ) {
        val sampleAt = score.startedAtActiveNanos + cue.atNanos
        if (policy.bodyAllowed) {
            bodyTrack.sampleAt(sampleAt, out)
            if (policy.faceAllowed) gazeTrack.addBodyFollowAt(sampleAt, out)
            clampReactionBody(out, score.score.gestureEgg)
            if (previousOut != null) {
                val previousSample = sampleAt - ParticleAnchorVelocitySampleNanos
                bodyTrack.sampleAt(previousSample, previousOut)
                if (policy.faceAllowed) gazeTrack.addBodyFollowAt(previousSample, previousOut)
                clampReactionBody(previousOut, score.score.gestureEgg)
            }
        } else {
            out.setFrom(HeroPose.Neutral)
            previousOut?.setFrom(HeroPose.Neutral)
        }
    }

    /**
     * Offsets scale with geometry but rotation and scale limits do not. With bodyScaleK 1.5, an
     * ordinary reaction keeps x within ±9 dp and y within −18 to 9 dp, and an egg keeps x within
     * ±12 dp and y within −18 to 13.5 dp.
     */
    private fun clampReactionBody(body: MutableHeroBodyTransform, gestureEgg: Boolean) {
        val scaleK = geometry?.bodyScaleK ?: 1f
        val maxX = (if (gestureEgg) EggReactionMaxXDp else ReactionMaxXDp) * scaleK
        val minY = ReactionMinYDp * scaleK
        val maxY = (if (gestureEgg) EggReactionMaxYDp else ReactionMaxYDp) * scaleK
        val maxRotation = if (gestureEgg) EggReactionMaxRotationDegrees else ReactionMaxRotationDegrees
        val minScale = if (gestureEgg) EggReactionMinScale else ReactionMinScale
        val maxScale = if (gestureEgg) EggReactionMaxScale else ReactionMaxScale
        body.translationXDp = body.translationXDp.coerceIn(-maxX, maxX)
        body.translationYDp = body.translationYDp.coerceIn(minY, maxY)
        body.rotationDegrees = body.rotationDegrees.coerceIn(-maxRotation, maxRotation)
        body.scaleX = body.scaleX.coerceIn(minScale, maxScale)
        body.scaleY = body.scaleY.coerceIn(minScale, maxScale)
    }

    /**
     * For Dizzy, the atmosphere waits until the gate resolves, and accents start now but stay
     * hidden by accentOutputAllowed; other behaviors start both at once.
     */
    private fun startAtmosphereForScore(score: HeroActiveScore) {
        clearTopologyGate()
        if (score.score.id == BehaviorId.Dizzy) {
            topologyGateScore = score
            topologyGateResolved = false
            topologyGateDelayNanos = 0L
            topologyGateReadyAtActiveNanos = Long.MIN_VALUE
            topologyAdjustedActiveScore = null
            topologySuppressedScoreInstanceId = 0L
            topologyGateDeadlineActiveNanos = score.startedAtActiveNanos + 400_000_000L
            delayedTopologyAtmosphereScore = score
            startAccentForScore(score)
        } else {
            startAtmosphereTrackForScore(score)
            startAccentForScore(score)
        }
    }

    private fun startAtmosphereTrackForScore(score: HeroActiveScore) {
        val spec = score.score.fxSpec
        if (spec == null) {
            atmosphereTrack.start(score)
            return
        }
        // Low quality takes the lighter atmosphere list; a score without an FX spec uses the
        // track's score-only start.
        val atmospheres = if (quality == HeroQuality.Low) spec.lowAtmospheres else spec.atmospheres
        atmosphereTrack.start(
            instanceId = score.instanceId,
            startedAtNanos = score.startedAtActiveNanos,
            specs = atmospheres,
            specCount = atmospheres.size,
            actionEndNanos = score.actionEndActiveNanos,
            quality = quality,
        )
    }

    private fun startAccentForScore(score: HeroActiveScore) {
        val spec = score.score.fxSpec ?: return
        val accents = spec.accents ?: return
        // Accents start only if decorations are allowed when the score starts.
        if (!decorativeFxAllowed) return
        accentTrack.start(
            instanceId = score.instanceId,
            startedAtNanos = score.startedAtActiveNanos,
            specs = accents,
            specCount = accents.size,
            actionEndNanos = score.actionEndActiveNanos,
            quality = quality,
        )
    }

    /**
     * With no score, accents always show; Dizzy needs a resolved, unexpired gate; rich expressions
     * need readiness for their own instance.
     */
    private fun accentOutputAllowed(score: HeroActiveScore?, activeNanos: Long): Boolean {
        if (score == null) return true
        if (score.score.id == BehaviorId.Dizzy) {
            return topologyGateResolved && !isDizzyFxExpired(score, activeNanos)
        }
        return score.expressionVariantIndex < 0 ||
            (expressionFxReadyInstanceId == score.instanceId &&
                expressionFxReadyActiveNanos != Long.MIN_VALUE)
    }

    /**
     * Runs every moving frame. For a Dizzy start at 5.00 s the deadline is 5.40 s: eyes ready at
     * 5.25 s resolve the gate and fix accent births, no readiness by 5.40 s suppresses it, and
     * expiry at 6.58 s suppresses it and clears FX.
     */
    private fun resolveTopologyGate(activeNanos: Long) {
        val score = topologyGateScore ?: return
        if (isDizzyFxExpired(score, activeNanos)) {
            suppressTopologyGate(score)
            particleSystem.clear()
            atmosphereTrack.clear()
            accentTrack.clear()
            return
        }
        if (!topologyGateResolved && activeNanos > topologyGateDeadlineActiveNanos) {
            cancelTopologyGateForTimeout(score)
            return
        }
        if (!topologyGateResolved && topologyReadyFor(score)) {
            topologyGateReadyAtActiveNanos = activeNanos
            topologyGateDelayNanos = 0L
            topologyAdjustedActiveScore = score
            topologyGateResolved = true
            resolveDizzyAccentBirths(score, activeNanos)
        }
        val delayed = delayedTopologyAtmosphereScore
        // The held atmosphere starts on the first resolved frame that also allows decorations.
        if (topologyGateResolved && delayed != null && decorativeFxAllowed) {
            startAtmosphereTrackForScore(topologyAdjustedScore(delayed))
            delayedTopologyAtmosphereScore = null
        }
    }

    /**
     * The adjusted score is used only for the gated Dizzy instance, and only once set.
     */
    private fun topologyAdjustedScore(score: HeroActiveScore): HeroActiveScore =
        if (score.score.id == BehaviorId.Dizzy && topologyGateScore?.instanceId == score.instanceId) {
            topologyAdjustedActiveScore ?: score
        } else {
            score
        }

    /**
     * The later of the cue's nominal time and the gate resolve time; before resolution the
     * Long.MIN_VALUE marker leaves the nominal time.
     */
    private fun topologyParticleEmitAt(
        score: HeroActiveScore,
        cue: HeroParticleCue,
    ): Long =
        if (topologyGateApplies(score, cue)) {
            maxOf(
                score.startedAtActiveNanos + cue.atNanos,
                topologyGateReadyAtActiveNanos.takeIf { it != Long.MIN_VALUE } ?: Long.MIN_VALUE,
            )
        } else {
            score.startedAtActiveNanos + cue.atNanos
        }

    /**
     * Only anchor-attached particles of the suppressed Dizzy instance are dropped.
     */
    private fun isTopologySuppressed(
        score: HeroActiveScore,
        cue: HeroParticleCue,
    ): Boolean =
        score.instanceId == topologySuppressedScoreInstanceId &&
            score.score.id == BehaviorId.Dizzy &&
            cue.coordinateMode == HeroParticleCoordinateMode.AnchorAttached

    private fun cancelTopologyGateForTimeout(score: HeroActiveScore) {
        suppressTopologyGate(score)
        particleSystem.clear()
        atmosphereTrack.clear()
        accentTrack.clear()
    }

    /**
     * Unlike clearTopologyGate, this records the instance as suppressed so its later anchor cues
     * are dropped.
     */
    private fun suppressTopologyGate(score: HeroActiveScore) {
        topologySuppressedScoreInstanceId = score.instanceId
        delayedTopologyParticleCue = null
        delayedTopologyScore = null
        delayedTopologyAtmosphereScore = null
        topologyGateScore = null
        topologyGateResolved = false
        topologyGateDelayNanos = 0L
        topologyGateReadyAtActiveNanos = Long.MIN_VALUE
        topologyAdjustedActiveScore = null
        topologyGateDeadlineActiveNanos = 0L
    }

    private fun clearTopologyGate() {
        delayedTopologyParticleCue = null
        delayedTopologyScore = null
        delayedTopologyAtmosphereScore = null
        topologyGateScore = null
        topologyGateResolved = false
        topologyGateDelayNanos = 0L
        topologyGateReadyAtActiveNanos = Long.MIN_VALUE
        topologyAdjustedActiveScore = null
        topologySuppressedScoreInstanceId = 0L
        topologyGateDeadlineActiveNanos = 0L
    }

    /**
     * Taps inside the throttle window queue nothing.
     */
    private fun queueHaptic(elapsedNowNanos: Long) {
        if (elapsedNowNanos >= hapticAllowedAfterElapsedNanos) pendingHaptic = true
    }

    /**
     * For example, a start at 2.0 s blocks new reactions until 2.4 s.
     */
    private fun reactionCooldownReady(elapsedNowNanos: Long): Boolean {
        val previous = lastReactionStartedElapsedNanos
        return previous == Long.MIN_VALUE ||
            elapsedNowNanos - previous >= 400_000_000L
    }

    private fun isRecovering(activeNanos: Long): Boolean =
        recoveringUntilActiveNanos != Long.MIN_VALUE && activeNanos < recoveringUntilActiveNanos

    /**
     * Decides which queued egg wins in queueEggCandidate; non-egg ids get 0.
     */
    private fun priorityOf(id: BehaviorId): Int =
        when (id) {
            BehaviorId.InvertedFluster -> 3
            BehaviorId.Dizzy -> 2
            BehaviorId.PlayfulAngry -> 1
            else -> 0
        }

    /**
     * Uses latestActiveNanos because it can run where no frame time is passed in.
     */
    private fun topologyReadyFor(score: HeroActiveScore): Boolean =
        blinkTrack.currentEyeMode == HeroEyeMode.DizzyLoop &&
            blinkTrack.isEyeTopologyReady(
                ownerInstanceId = score.instanceId,
                activeNanos = latestActiveNanos,
                minOpeningProgress = EyeTopologyReopenThreshold,
            )

    private fun outOfNormalEyeTopology(): Boolean =
        blinkTrack.currentEyeMode != HeroEyeMode.Normal

    /**
     * Falls back to latestActiveNanos between beginResume and the next moving frame.
     */
    private fun currentActiveNanos(): Long =
        if (hasLastActiveNanos) lastActiveNanos else latestActiveNanos

    private fun presentedFrameIntervalNanos(
        hadPreviousActiveNanos: Boolean,
        previousActiveNanos: Long,
        activeNanos: Long,
    ): Long =
        if (!hadPreviousActiveNanos) {
            16_666_667L
        } else {
            (activeNanos - previousActiveNanos).coerceAtLeast(1L)
        }

    /**
     * Ids must grow per source: after id 7, ids 7 and 5 are duplicates and 8 is accepted.
     */
    private fun isDuplicate(input: HeroInput): Boolean {
        val sourceIndex = input.source.ordinal
        return sourceHasEvent[sourceIndex] && input.eventId <= latestEventIds[sourceIndex]
    }

    private fun markConsumed(input: HeroInput) {
        val sourceIndex = input.source.ordinal
        sourceHasEvent[sourceIndex] = true
        latestEventIds[sourceIndex] = input.eventId
    }

    private companion object {
        /**
         * All durations are nanoseconds: 320 ms body recovery and 120 ms face recovery.
         */
        const val BodyResumeRecoveryNanos = 320_000_000L
        const val FaceResumeRecoveryNanos = 120_000_000L
        const val ReactionMaxXDp = 6f
        const val ReactionMinYDp = -12f
        const val ReactionMaxYDp = 6f
        const val ReactionMaxRotationDegrees = 5.5f
        const val ReactionMinScale = 0.94f
        const val ReactionMaxScale = 1.07f
        const val EggReactionMaxXDp = 8f
        const val EggReactionMinYDp = -12f
        const val EggReactionMaxYDp = 9f
        const val EggReactionMaxRotationDegrees = 7f
        const val EggReactionMinScale = 0.93f
        const val EggReactionMaxScale = 1.08f
        /**
         * The longest an FX birth may slip behind its nominal time, 100 ms.
         */
        const val FxGateMaxDelayNanos = 100_000_000L
        const val DizzyCueNominalBirthNanos = 300_000_000L
        /**
         * Dizzy FX live 1.58 s from score start.
         */
        const val DizzyFxExpiryNanos = 1_580_000_000L
        /**
         * One 60 Hz frame, used as the earlier body sample for particle anchors.
         */
        const val ParticleAnchorVelocitySampleNanos = 16_666_667L
        /**
         * Rich expression gain needed before its FX may start.
         */
        const val RichExpressionFxGainThreshold = 0.85f
        /**
         * Eye reopening progress needed before expression or Dizzy FX may start.
         */
        const val EyeTopologyReopenThreshold = 0.60f
    }
}
