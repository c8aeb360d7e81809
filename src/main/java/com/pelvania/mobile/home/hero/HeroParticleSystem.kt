/*
 * Runs a pooled particle effect for the hero scene. Cues become particles in a fixed array of 48
 * slots; each frame advances and tests those particles and copies the drawable ones into a
 * caller-owned frame. Cues without a candidate array take the legacy path, which spreads a counted
 * set of particles around one anchor with seeded drift. Cues with candidates walk the spec array,
 * filter it by quality and side, and run a preflight that checks the whole predicted motion box,
 * shifting or shrinking primary candidates and storing each outcome in a small hashed cache.
 * Matrix, point and vector scratch objects are shared by almost every helper, so each caller
 * stores a result before the next helper overwrites it. A change of geometry epoch clears all
 * particles, and a per-frame birth cap plus quality-based active limits evict the lowest-priority
 * particle when room is needed.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * config supplies the starting quality and the master seed that is mixed into every seeded unit.
 */
internal class HeroParticleSystem(
    private val config: HeroConfig,
) {
    /**
     * Fixed pool: slots are never allocated or removed, only flagged active and fully rewritten on
     * reuse. 48 is above the largest active limit of 32, so a free slot normally exists after one
     * eviction.
     */
    private val particles = Array(48) { Particle() }
    /**
     * Body matrix scratch. Emission rewrites it from the cue-time body, and writeFrame and cancel
     * rewrite it from the frame body. Helpers read whatever was written last, so each entry point
     * rewrites it before any anchor lookup.
     */
    private val matrix = MutableHeroBodyMatrix()
    /**
     * Second matrix, handed to every anchor velocity sampling call for the earlier body pose.
     */
    private val previousMatrix = MutableHeroBodyMatrix()
    /**
     * Face exclusion rectangle in scene pixels. isSafeForParticleBounds reads it for Front
     * particles, so every bounds check tests against the rectangle written by the most recent emit
     * or writeFrame call.
     */
    private val currentFaceBounds = MutableHeroBoundsPx()
    /**
     * Main position scratch. During emission it carries the birth point until the slot copies x
     * and y. Helpers that run after that copy, such as configureVelocity, configureCandidateMotion
     * and isCandidateOnWiderSide, may overwrite it.
     */
    private val point = MutableHeroPointPx()
    /**
     * Secondary position scratch. Cancel paths use it for the one-frame-back sample. The birth
     * checks pass it as the current-point buffer for velocity sampling, which keeps point intact
     * while a birth is still being tested.
     */
    private val previousPoint = MutableHeroPointPx()
    /**
     * Earlier-pose point buffer passed to every anchor velocity sampling call.
     */
    private val anchorPreviousPoint = MutableHeroPointPx()
    /**
     * Scene-space drift velocity written by writeSceneVectorDpPerSecond on the legacy path, both
     * in the birth check and in configureVelocity.
     */
    private val velocity = MutableHeroVectorPx()
    /**
     * Raw anchor velocity from writeAnchorVelocityScenePx, before the 0.35 contribution factor and
     * any cap are applied.
     */
    private val anchorVelocity = MutableHeroVectorPx()
    /**
     * Capped inherited velocity, predicted once per resolveCandidatePreflight call and reused by
     * every shift and scale attempt inside it.
     */
    private val candidateInheritedVelocity = MutableHeroVectorPx()
    /**
     * Result of the last passing preflight. emitCandidates copies it into the slot straight after
     * the call, before the next candidate can overwrite it. On failure it is left unchanged and
     * not read.
     */
    private val candidatePreflight = CandidatePreflight()
    /**
     * Output of motionBounds: a displacement box in pixels, relative to the motion origin.
     */
    private val candidateBounds = CandidateBounds()
    /**
     * Resolved anchor of the candidate being placed. emitCandidates sets it before the preflight
     * runs, so the predicted inherited velocity uses the same anchor as the particle.
     */
    private var candidateAnchor: HeroAnchor = HeroAnchor.Crown

    // Preflight cache: remembers which scale/shift made a candidate fit for a given spec, cue, geometry and quality.
    private val preflightSpecIds = IntArray(48) { Int.MIN_VALUE }
    /**
     * The nine preflight arrays form one table: each index holds a key (spec, cue, candidate,
     * epoch, quality key) and its outcome. Unused entries keep an Int.MIN_VALUE spec id and a
     * quality key of -1, and no real lookup produces -1 because quality keys are never negative.
     */
    private val preflightCandidateIds = IntArray(48)
    private val preflightCueIds = LongArray(48)
    private val preflightEpochs = LongArray(48)
    private val preflightQualities = IntArray(48) { -1 }
    /**
     * A stored trajectory scale of 0 records that no placement passed. Lookups treat it as a miss
     * and search again, so a recorded failure is re-tested rather than skipped.
     */
    private val preflightTrajectoryScales = FloatArray(48) { 1f }
    private val preflightSizeScales = FloatArray(48) { 1f }
    private val preflightShiftXs = FloatArray(48)
    private val preflightShiftYs = FloatArray(48)
    /**
     * Current quality. It starts from config and changes only through updateQuality.
     */
    private var quality: HeroQuality = config.quality
    /**
     * Monotonic counter copied into each new particle. Smaller values mean older particles, which
     * eviction drops first on ties. Its parity picks the legacy drift direction when nothing else
     * does.
     */
    private var nextBirthOrder = 1L
    /**
     * Births counted since the last budget reset; emission stops at 12 per frame.
     */
    private var birthsThisFrame = 0
    /**
     * Frame time the budget belongs to. Every emit call with the same activeNanos shares one
     * budget of 12, whichever path it takes.
     */
    private var birthBudgetFrameNanos = Long.MIN_VALUE
    /**
     * Last seen geometry epoch; Long.MIN_VALUE means none yet. A different epoch in emit or
     * writeFrame clears every particle, since stored positions were computed against the previous
     * geometry.
     */
    private var geometryEpoch = Long.MIN_VALUE

    /**
     * Applies a quality change to the live pool. Off clears everything. Low removes candidate
     * particles whose lowEligible flag is false and turns glow off on the rest, leaving legacy
     * particles alone. It then evicts until the active and non-gesture limits for the new quality
     * hold, passing Long.MIN_VALUE as the time and not preferring non-gesture victims.
     */
    fun updateQuality(next: HeroQuality) {
        // A repeat of the current quality returns before any eviction or glow change.
        if (quality == next) return
        quality = next
        if (next == HeroQuality.Off) {
            // clear keeps geometryEpoch and the preflight cache, so only the particles go.
            clear()
            return
        }
        if (next == HeroQuality.Low) {
            // Both checks need a spec, so legacy particles keep their glow and stay active here. A
            // candidate deactivated by the first check is skipped by the second because it is no
            // longer active.
            particles.forEach {
                if (it.active && it.spec != null && !it.lowEligible) {
                    it.active = false
                }
                if (it.active && it.spec != null) {
                    it.glowEnabled = false
                }
            }
        }
        // Each drop deactivates one active particle, so the loop ends. Example: switching from
        // Standard to Low with 20 still active leaves 12 after eight drops.
        while (activeCount() > activeLimit()) {
            dropLowestPriority(activeNanos = Long.MIN_VALUE, preferNonGesture = false)
        }
        // The victim is picked by priority alone here, so gesture particles can also go while the
        // count of non-gesture ones is brought down to 24 or 6.
        while (nonGestureActiveCount() > nonGestureActiveLimit()) {
            dropLowestPriority(activeNanos = Long.MIN_VALUE, preferNonGesture = false)
        }
    }

    /**
     * Turns one particle cue into live particles at time activeNanos. Off quality or missing
     * geometry does nothing, and a new geometry epoch clears the pool first. Cues carrying
     * candidates go through emitCandidates. Otherwise the legacy path below places up to the
     * quality's count around one anchor, checks each particle's whole predicted path and fills a
     * slot. previousBodyAtCueNanos enables inherited anchor velocity; without it particles inherit
     * none.
     */
    fun emit(
        cue: HeroParticleCue,
        score: HeroActiveScore,
        activeNanos: Long,
        geometry: HeroSceneGeometry?,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform? = null,
    ) {
        if (quality == HeroQuality.Off || geometry == null) return
        // The first call only records the epoch; later calls clear when it differs.
        if (geometryEpoch != Long.MIN_VALUE && geometryEpoch != geometry.geometryEpoch) {
            clear()
        }
        geometryEpoch = geometry.geometryEpoch
        val candidates = cue.candidates
        if (candidates != null) {
            emitCandidates(
                cue = cue,
                candidates = candidates,
                score = score,
                activeNanos = activeNanos,
                geometry = geometry,
                bodyAtCueNanos = bodyAtCueNanos,
                previousBodyAtCueNanos = previousBodyAtCueNanos,
            )
            return
        }
        // The legacy path resets the budget here; emitCandidates does its own reset.
        resetFrameBirthBudget(activeNanos)

        val requestedCount = requestedCount(cue)
        // A zero or negative count for this quality emits nothing.
        if (requestedCount <= 0) return
        // Birth time is the cue time, not now, so a cue handled late produces particles that are
        // already partway through their lives.
        val cueAtNanos = score.startedAtActiveNanos + cue.atNanos
        // Matrix and face bounds describe the body at cue time, and every birth check below relies
        // on both.
        geometry.writeBodyMatrix(bodyAtCueNanos, matrix)
        geometry.writeFaceExclusionScenePx(matrix, currentFaceBounds)
        // Returning from inside this inline repeat leaves emit itself, so reaching 12 births stops
        // all later indices.
        repeat(requestedCount) { index ->
            if (birthsThisFrame >= 12) return
            val particleLifetimeNanos = lifetimeNanos(score, cue, index)
            // Skips particles that would already be dead. Example: cue at 1.0 s, now 1.5 s,
            // lifetime 400 ms; the 500 ms age reaches 400 ms, so this index is dropped.
            if (activeNanos - cueAtNanos >= particleLifetimeNanos) return@repeat

            // Attached cues send even indices behind the body; particleDepth later replaces this
            // with the orbit side.
            val depth = initialDepth(cue, index)
            val anchor = resolvedAnchor(cue.anchor, score.score.id, bodyAtCueNanos.rotationDegrees)
            // Evenly spaced phase in turns: four particles get 0, 0.25, 0.5 and 0.75, and a single
            // particle gets 0.
            val orbitPhase = phaseFor(index, requestedCount)
            geometry.writeAnchorScenePx(anchor, matrix, point, orbitPhaseTurns = orbitPhase)
            // The cheek outset uses the raw cue anchor, while the crown fan uses the resolved one.
            offsetCheekParticle(point, cue.anchor, geometry.density)
            offsetCrownParticle(point, anchor, cue.coordinateMode, index, requestedCount, geometry.density)
            // One seeded unit per particle drives both the speed used by the birth check and the
            // velocity set later, so the prediction and the real motion match.
            val fxUnit = fxUnit(score, cue.cueId, index, SaltSpeed)
            // point still holds the birth position here. The check samples anchor velocity into
            // previousPoint and anchorPreviousPoint rather than point, so the slot can copy point
            // after the check passes. Failing skips only this index.
            if (!isSafeForLegacyParticleBirth(
                    geometry = geometry,
                    x = point.x,
                    y = point.y,
                    depth = depth,
                    cue = cue,
                    lifetimeNanos = particleLifetimeNanos,
                    score = score,
                    unit = fxUnit,
                    bodyAtCueNanos = bodyAtCueNanos,
                    previousBodyAtCueNanos = previousBodyAtCueNanos,
                )
            ) {
                return@repeat
            }

            // acquireSlot evicts if needed; null ends the whole emission.
            val slot = acquireSlot(activeNanos, preferNonGestureReplacement = score.score.gestureEgg) ?: return
            // Every field is rewritten because slots are reused without a reset.
            slot.active = true
            slot.ownerBehaviorId = score.score.id
            slot.cueId = cue.cueId
            slot.birthOrder = nextBirthOrder++
            slot.kind = cue.kind
            slot.coordinateMode = cue.coordinateMode
            slot.depth = depth
            slot.anchor = anchor
            slot.orbitPhaseTurns = orbitPhase
            slot.bornAtNanos = cueAtNanos
            slot.motionStartedAtNanos = cueAtNanos
            slot.lifetimeNanos = particleLifetimeNanos
            slot.x = point.x
            slot.y = point.y
            // A null spec marks a legacy particle; alpha, sizing, priority, drawing and sampling
            // all branch on it.
            slot.spec = null
            slot.candidateId = 0
            slot.instanceId = score.instanceId
            slot.sizeRatio = 0f
            slot.sizeMinDp = 0f
            slot.sizeMaxDp = 0f
            slot.sizeMultiplier = 1f
            // Legacy particles all share this fixed color value.
            slot.colorArgb = -12196
            slot.edgeWidthPx = 0f
            slot.lineWidthPx = 0f
            slot.glowEnabled = false
            slot.inheritedVx = 0f
            slot.inheritedVy = 0f
            slot.frozenAtCancel = false
            slot.lowEligible = false
            slot.trajectoryScale = 1f
            slot.sizeSafetyScale = 1f
            slot.preflightShiftX = 0f
            slot.preflightShiftY = 0f
            slot.priority = 0
            // configureVelocity reuses point as scratch, which works because x and y are already
            // stored.
            configureVelocity(slot, cue, score, geometry, bodyAtCueNanos, previousBodyAtCueNanos, fxUnit)
            // Set after velocity. priorityValue gives legacy particles with a peak above 0.5 one
            // extra level.
            slot.alphaPeak = alphaPeak(cue.kind)
            slot.cancelStartedAt = -1L
            slot.cancelStartAlpha = 0f
            // No sample yet, so the first cancel or drawn frame cannot derive velocity from a
            // stale sample left by a previous occupant.
            slot.lastSampleNanos = Long.MIN_VALUE
            birthsThisFrame += 1
            // For gesture-owned scores only the overall limit is enforced here, not the
            // non-gesture one.
            trimActiveLimits(activeNanos, preferNonGestureReplacement = score.score.gestureEgg)
        }
    }

    /**
     * Candidate path of emit. It walks the spec array in order, skipping specs that are disabled
     * for this quality or fail the Low side rules, until the quality's count has been accepted or
     * 12 births this frame are reached. Each accepted spec gets a seeded lifetime clamped to the
     * presentation end and a birth point: anchor plus offset and jitter, or the orbit start. It
     * then runs a preflight that may shift or shrink it, and finally a slot is filled from the
     * spec and the preflight result.
     */
    private fun emitCandidates(
        cue: HeroParticleCue,
        candidates: Array<HeroParticleSpec>,
        score: HeroActiveScore,
        activeNanos: Long,
        geometry: HeroSceneGeometry,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform?,
    ) {
        resetFrameBirthBudget(activeNanos)
        // Negative counts become 0 and stop emission.
        val requestedCount = when (quality) {
            HeroQuality.Standard -> cue.standardCount
            HeroQuality.Low -> cue.lowCount
            HeroQuality.Off -> 0
        }.coerceAtLeast(0)
        if (requestedCount == 0) return

        val cueAtNanos = score.startedAtActiveNanos + cue.atNanos
        // Current age of every particle from this cue.
        val particleActiveNanos = activeNanos - cueAtNanos
        // Presentation end. Lifetimes are clamped to it, so no particle outlives the score.
        val actionEndNanos = score.startedAtActiveNanos + score.presentationDurationNanos
        // Pixels per D unit. Spec offsets, radii and speeds are in D units and scale by this.
        val dpx = geometry.ddp * geometry.density
        geometry.writeBodyMatrix(bodyAtCueNanos, matrix)
        geometry.writeFaceExclusionScenePx(matrix, currentFaceBounds)
        var acceptedCount = 0
        // Spec order is priority order: earlier specs claim the count first.
        for (sourceIndex in candidates.indices) {
            if (birthsThisFrame >= 12) return
            if (acceptedCount >= requestedCount) return
            val spec = candidates[sourceIndex]
            // Disabled or side-filtered specs do not use up the requested count.
            if (!candidateEnabled(spec)) continue
            if (spec.lowRequiresWiderSide &&
                quality == HeroQuality.Low &&
                !isCandidateOnWiderSide(spec, geometry, bodyAtCueNanos)
            ) {
                continue
            }
            if (spec.lowRequiresFacingSide &&
                quality == HeroQuality.Low &&
                !isCandidateOnFacingSide(spec, score.randomSign)
            ) {
                continue
            }
            // Counted before the lifetime and preflight checks, so a spec dropped below still uses
            // one of the requested places. Example: with a count of 3, if the second spec fails
            // preflight, only two particles are born and the fourth spec is never tried.
            acceptedCount += 1

            val particleLifetimeNanos = candidateLifetimeNanos(score, cue, actionEndNanos, spec.candidateId)
            // Lifetimes under 180 ms are not started, including those cut short by the
            // presentation end.
            if (particleLifetimeNanos < MinimumEffectiveLifetimeNanos) continue
            if (particleActiveNanos >= particleLifetimeNanos) continue

            val depth = spec.depth
            val anchor = resolvedAnchor(
                rawAnchor = spec.anchor,
                behaviorId = score.score.id,
                cueRotationDegrees = bodyAtCueNanos.rotationDegrees,
            )
            candidateAnchor = anchor
            val attachedOrbit = spec.motion as? HeroParticleMotion.AttachedOrbit
            val phaseTurns = if (attachedOrbit != null) attachedPhaseTurns(spec.motion) else 0f
            // Anchor point without orbit phase. It is saved as birthX and birthY so that preflight
            // can scale offsets toward it.
            geometry.writeAnchorScenePx(anchor, matrix, point)
            val birthX = point.x
            val birthY = point.y
            if (attachedOrbit != null) {
                // Orbit start at age 0: anchor plus radius at the start phase plus the spec
                // offset, with no jitter.
                sampleAttachedOrbit(
                    spec = spec,
                    anchor = anchor,
                    geometry = geometry,
                    matrix = matrix,
                    out = point,
                    ageNanos = 0L,
                    lifetimeNanos = particleLifetimeNanos,
                    trajectoryScale = 1f,
                )
            }

            if (attachedOrbit == null) {
                // Non-orbit specs add the offset and a seeded jitter of at most 0.008 D per axis,
                // each axis from its own salt.
                point.x += spec.offsetXD * dpx +
                    candidateJitterD(score, cue.cueId, spec.candidateId, SaltJitterX) * dpx
                point.y += spec.offsetYD * dpx +
                    candidateJitterD(score, cue.cueId, spec.candidateId, SaltJitterY) * dpx
            }

            // On success, point holds the final birth point and candidatePreflight holds the
            // scales and shift that made it pass.
            if (!resolveCandidatePreflight(
                    score = score,
                    cue = cue,
                    spec = spec,
                    geometry = geometry,
                    depth = depth,
                    anchorX = birthX,
                    anchorY = birthY,
                    baseX = point.x,
                    baseY = point.y,
                    lifetimeNanos = particleLifetimeNanos,
                    bodyEnvelopeForGesture = score.score.gestureEgg,
                    bodyAtCueNanos = bodyAtCueNanos,
                    previousBodyAtCueNanos = previousBodyAtCueNanos,
                    out = point,
                )
            ) {
                continue
            }

            val slot = acquireSlot(activeNanos, preferNonGestureReplacement = score.score.gestureEgg) ?: return
            slot.active = true
            slot.ownerBehaviorId = score.score.id
            slot.cueId = cue.cueId
            slot.birthOrder = nextBirthOrder++
            slot.kind = spec.kind
            // Coordinate mode follows the motion type, not the cue.
            slot.coordinateMode = if (attachedOrbit == null) {
                HeroParticleCoordinateMode.WorldAfterEmission
            } else {
                HeroParticleCoordinateMode.AnchorAttached
            }
            slot.depth = depth
            slot.anchor = anchor
            slot.orbitPhaseTurns = phaseTurns
            slot.bornAtNanos = cueAtNanos
            slot.motionStartedAtNanos = cueAtNanos
            slot.lifetimeNanos = particleLifetimeNanos
            slot.x = point.x
            slot.y = point.y
            slot.spec = spec
            slot.candidateId = spec.candidateId
            slot.instanceId = score.instanceId
            slot.sizeRatio = spec.sizeRatio
            slot.sizeMinDp = spec.sizeMinDp
            slot.sizeMaxDp = spec.sizeMaxDp
            slot.sizeMultiplier = spec.sizeMultiplier
            slot.colorArgb = spec.colorArgb
            // Peak alpha is capped at 0.9.
            slot.alphaPeak = spec.peakAlpha.coerceIn(0f, MaxParticleAlpha)
            // Edge and line widths use the same sizeDp formulas as isSafeForCandidatePackage, so
            // the drawn stroke matches the checked one.
            slot.edgeWidthPx = geometry.sizeDp(0.0045f, 0.75f, 1.15f) * geometry.density
            slot.lineWidthPx = if (spec.kind == HeroParticleKind.SteamWisp) {
                geometry.sizeDp(0.009f, 1.8f, 2.4f) * geometry.density
            } else {
                geometry.sizeDp(0.01f, 1.8f, 2.6f) * geometry.density
            }
            // Glow is only for primaries at Standard, and the preflight adds the glow width under
            // the same condition.
            slot.glowEnabled = quality == HeroQuality.Standard && spec.primary
            slot.cancelStartedAt = -1L
            slot.cancelStartAlpha = 0f
            slot.lastSampleNanos = Long.MIN_VALUE
            slot.frozenAtCancel = false
            // Computed even at Standard, so a later downgrade to Low can drop candidates that
            // would not have been born there. isCandidateOnWiderSide rewrites matrix and point,
            // which does no harm now that the slot holds its position and the matrix is rebuilt
            // from the same body.
            slot.lowEligible = spec.lowEnabled &&
                (!spec.lowRequiresWiderSide || isCandidateOnWiderSide(spec, geometry, bodyAtCueNanos)) &&
                (!spec.lowRequiresFacingSide || isCandidateOnFacingSide(spec, score.randomSign))
            // Base priority is 3 or 1; priorityValue adds 2 for gesture owners.
            slot.priority = if (spec.primary) PrimaryParticlePriority else SecondaryParticlePriority
            // The shift is already in x and y. It is stored again because orbit sampling rebuilds
            // the position from the anchor every frame. sizeSafetyScale shrinks the drawn extent.
            slot.trajectoryScale = candidatePreflight.trajectoryScale
            slot.sizeSafetyScale = candidatePreflight.sizeScale
            slot.preflightShiftX = candidatePreflight.shiftX
            slot.preflightShiftY = candidatePreflight.shiftY
            // Sets velocities and inherited drift, using point as scratch.
            configureCandidateMotion(
                particle = slot,
                spec = spec,
                geometry = geometry,
                bodyAtCueNanos = bodyAtCueNanos,
                previousBodyAtCueNanos = previousBodyAtCueNanos,
                dpx = dpx,
            )
            birthsThisFrame += 1
            trimActiveLimits(activeNanos, preferNonGestureReplacement = score.score.gestureEgg)
        }
    }

    /**
     * Standard enables every spec, Low only those flagged lowEnabled, and Off none.
     */
    private fun candidateEnabled(spec: HeroParticleSpec): Boolean = when (quality) {
        HeroQuality.Standard -> true
        HeroQuality.Low -> spec.lowEnabled
        HeroQuality.Off -> false
    }

    /**
     * Seeded lifetime for one candidate. It lerps between the cue's min and max by a unit keyed on
     * the candidate id, clamps to the time left before actionEndNanos and floors at 1 ns. Example:
     * 600 to 1000 ms with unit 0.5 gives 800 ms; with the cue at 2.0 s and the presentation ending
     * at 2.5 s it becomes 500 ms. A cue at or after the end gets 1 ns, which the caller rejects.
     */
    private fun candidateLifetimeNanos(
        score: HeroActiveScore,
        cue: HeroParticleCue,
        actionEndNanos: Long,
        candidateId: Int,
    ): Long {
        val unit = fxCandidateUnit(score, cue.cueId, candidateId, SaltLifetime)
        val seededLifetime = HeroMotionMath.lerp(cue.lifetimeMinNanos.toFloat(), cue.lifetimeMaxNanos.toFloat(), unit).toLong()
            .coerceAtLeast(1L)
        val cueStartNanos = score.startedAtActiveNanos + cue.atNanos
        return seededLifetime
            .coerceAtMost((actionEndNanos - cueStartNanos).coerceAtLeast(0L))
            .coerceAtLeast(1L)
    }

    /**
     * Low-quality side filter. With a random sign of 0 everything passes. Left-side anchors pass
     * only for a negative sign and right-side ones only for a positive sign; all other anchors
     * always pass.
     */
    private fun isCandidateOnFacingSide(spec: HeroParticleSpec, randomSign: Int): Boolean {
        if (randomSign == 0) return true
        return when (spec.anchor) {
            HeroAnchor.LeftUpper,
            HeroAnchor.LeftMiddle,
            HeroAnchor.LeftLower,
            HeroAnchor.TopLeft,
            HeroAnchor.CheekOutsideLeft,
            HeroAnchor.CrownLeft,
            -> randomSign < 0
            HeroAnchor.RightUpper,
            HeroAnchor.RightMiddle,
            HeroAnchor.RightLower,
            HeroAnchor.TopRight,
            HeroAnchor.CheekOutsideRight,
            HeroAnchor.CrownRight,
            -> randomSign > 0
            else -> true
        }
    }

    /**
     * Compares the horizontal room between the anchor point and the viewport's left and right
     * edges. Left-family anchors pass when the left is at least as wide, and right-family ones
     * when the right is. Cheek and centred anchors fall to the last branch and pass when the left
     * is at least as wide. Non-finite room fails. Rewrites matrix and point.
     */
    private fun isCandidateOnWiderSide(
        spec: HeroParticleSpec,
        geometry: HeroSceneGeometry,
        bodyAtCueNanos: MutableHeroBodyTransform,
    ): Boolean {
        geometry.writeBodyMatrix(bodyAtCueNanos, matrix)
        geometry.writeAnchorScenePx(spec.anchor, matrix, point)
        val leftSpace = point.x - geometry.fxViewportPx.left
        val rightSpace = geometry.fxViewportPx.right - point.x
        if (leftSpace.isInfinite() || leftSpace.isNaN() || rightSpace.isInfinite() || rightSpace.isNaN()) return false
        // Example: 100.2 px of room on the left and 100.0 px on the right is a tie, so a TopLeft
        // anchor fails and a TopRight one passes.
        if (abs(leftSpace - rightSpace) < WiderSideTiePx) {
            // On a near tie the right-hand side counts as the wider one.
            return when (spec.anchor) {
                HeroAnchor.LeftUpper,
                HeroAnchor.LeftMiddle,
                HeroAnchor.LeftLower,
                HeroAnchor.TopLeft,
                HeroAnchor.CrownLeft,
                -> false
                else -> true
            }
        }
        return when (spec.anchor) {
            HeroAnchor.LeftUpper,
            HeroAnchor.LeftMiddle,
            HeroAnchor.LeftLower,
            HeroAnchor.TopLeft,
            HeroAnchor.CrownLeft,
            -> leftSpace >= rightSpace
            HeroAnchor.RightUpper,
            HeroAnchor.RightMiddle,
            HeroAnchor.RightLower,
            HeroAnchor.TopRight,
            HeroAnchor.CrownRight,
            -> rightSpace >= leftSpace
            else -> leftSpace >= rightSpace
        }
    }

    /**
     * Predicts a legacy particle's box over its whole lifetime and tests it with
     * isSafeForParticleBounds. Attached cues use a fixed 18 by 5 dp orbit box around the point.
     * World cues repeat configureVelocity's drift, acceleration and inherited velocity to find the
     * extreme offsets, then add a half-size margin for the particle itself.
     */
    private fun isSafeForLegacyParticleBirth(
        geometry: HeroSceneGeometry,
        x: Float,
        y: Float,
        depth: HeroParticleDepth,
        cue: HeroParticleCue,
        lifetimeNanos: Long,
        score: HeroActiveScore,
        unit: Float,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform?,
    ): Boolean {
        if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) return false

        val lifetimeSeconds = lifetimeNanos.coerceAtLeast(0L) / 1e9f
        // Rough drawn size per kind in dp, used only for this margin.
        val primaryBaseDp = when (cue.kind) {
            HeroParticleKind.Mote,
            HeroParticleKind.AmberMote,
            -> 3f
            HeroParticleKind.Glint -> 4.5f
            HeroParticleKind.ShortArc,
            HeroParticleKind.SteamCurl,
            -> 10f
            else -> 8f
        }
        // Half the diagonal-grown size with 10% slack. Example: a Mote at density 2 gives 3 x 2 x
        // 1.1 x 1.414214 x 0.5, about 4.67 px.
        val primaryEnvelopeD = primaryBaseDp * geometry.density * 1.1f * RotatedAabbFactor * 0.5f

        if (cue.coordinateMode == HeroParticleCoordinateMode.AnchorAttached) {
            // The orbit box ignores the phase and is centred on the anchor point.
            val orbitRadiusX = geometry.density * LegacyOrbitRadiusXDp
            val orbitRadiusY = geometry.density * LegacyOrbitRadiusYDp
            return isSafeForParticleBounds(
                geometry = geometry,
                left = x - orbitRadiusX - primaryEnvelopeD,
                top = y - orbitRadiusY - primaryEnvelopeD,
                right = x + orbitRadiusX + primaryEnvelopeD,
                bottom = y + orbitRadiusY + primaryEnvelopeD,
                depth = depth,
            )
        }

        val legacyAnchor = resolvedAnchor(cue.anchor, score.score.id, bodyAtCueNanos.rotationDegrees)
        // Same direction rule as configureVelocity. nextBirthOrder is the order this particle will
        // receive, so the parity fallback agrees.
        val directionX = if (cue.directionSign == 0 && sideOutwardDirection(legacyAnchor) != 0f) {
            sideOutwardDirection(legacyAnchor)
        } else {
            legacyOutwardDirection(cue, nextBirthOrder)
        }
        // Upward drift in dp per second, using the same formulas as configureVelocity.
        val ordinaryDriftVy = if (cue.kind == HeroParticleKind.SteamCurl) {
            -12f
        } else if (score.score.id == BehaviorId.InvertedFluster) {
            -(12f * unit + 18f)
        } else {
            -(unit * 14f + 14f)
        }
        // Example: unit 0.5 gives 13 dp/s in the chosen direction.
        val vxDps = (10f * unit + 8f) * directionX
        geometry.writeSceneVectorDpPerSecond(vxDps, ordinaryDriftVy, bodyAtCueNanos, velocity)
        var inheritedVx = 0f
        var inheritedVy = 0f
        // Inherited anchor motion is uncapped on the legacy path, matching configureVelocity.
        if (previousBodyAtCueNanos != null) {
            geometry.writeAnchorVelocityScenePx(
                anchor = legacyAnchor,
                currentBody = bodyAtCueNanos,
                previousBody = previousBodyAtCueNanos,
                sampleIntervalNanos = AnchorVelocitySampleNanos,
                currentMatrix = matrix,
                previousMatrix = previousMatrix,
                currentPoint = previousPoint,
                previousPoint = anchorPreviousPoint,
                out = anchorVelocity,
            )
            inheritedVx = anchorVelocity.x * AnchorVelocityContribution
            inheritedVy = anchorVelocity.y * AnchorVelocityContribution
        }

        // Inherited velocity eases out, so it contributes at most 0.12 s of travel however long
        // the particle lives.
        val easeDisplacementSeconds = inheritedEaseDisplacementSeconds(lifetimeSeconds)
        val vx = velocity.x
        val vy = velocity.y
        val ay = legacyAccelerationY(geometry, cue, score)
        val positionXDisplacement = vx * lifetimeSeconds
        val positionYDisplacement = vy * lifetimeSeconds + 0.5f * ay * lifetimeSeconds * lifetimeSeconds
        val inheritedXDisplacement = inheritedVx * easeDisplacementSeconds

        // Worst case: each part of the motion is taken at its extreme independently.
        val minXOffset = min(0f, positionXDisplacement) + min(0f, inheritedXDisplacement)
        val maxXOffset = max(0f, positionXDisplacement) + max(0f, inheritedXDisplacement)
        var minYOffset = min(0f, positionYDisplacement)
        var maxYOffset = max(0f, positionYDisplacement)
        // A rising particle that falls back may peak inside its lifetime.
        if (ay != 0f) {
            // Example: vy of -40 px/s and ay of 24 px/s² put the apex at about 1.67 s. With a 2 s
            // life the apex sits at -33.3 px, further up than the end point at -32 px, so it
            // widens the box.
            val apexSeconds = -vy / ay
            if (apexSeconds > 0f && apexSeconds < lifetimeSeconds) {
                val apexYDisplacement = vy * apexSeconds + 0.5f * ay * apexSeconds * apexSeconds
                minYOffset = min(minYOffset, apexYDisplacement)
                maxYOffset = max(maxYOffset, apexYDisplacement)
            }
        }
        val inheritedYDisplacement = inheritedVy * easeDisplacementSeconds

        // Inherited y drift widens only the top or the bottom, depending on its sign, like the x
        // parts.
        return isSafeForParticleBounds(
            geometry = geometry,
            left = x + minXOffset - primaryEnvelopeD,
            top = y + minYOffset + min(0f, inheritedYDisplacement) - primaryEnvelopeD,
            right = x + maxXOffset + primaryEnvelopeD,
            bottom = y + maxYOffset + max(0f, inheritedYDisplacement) + primaryEnvelopeD,
            depth = depth,
        )
    }

    /**
     * An explicit sign wins, then the raw anchor's side, then birth-order parity, where even goes
     * left.
     */
    private fun legacyOutwardDirection(cue: HeroParticleCue, birthOrder: Long): Float {
        return when {
            cue.directionSign < 0 -> -1f
            cue.directionSign > 0 -> 1f
            sideOutwardDirection(cue.anchor) != 0f -> sideOutwardDirection(cue.anchor)
            else -> if (birthOrder % 2L == 0L) -1f else 1f
        }
    }

    /**
     * Downward pull in px/s²: none for SteamCurl, 6 dp for InvertedFluster and 12 dp otherwise.
     */
    private fun legacyAccelerationY(
        geometry: HeroSceneGeometry,
        cue: HeroParticleCue,
        score: HeroActiveScore,
    ): Float = when {
        cue.kind == HeroParticleKind.SteamCurl -> 0f
        score.score.id == BehaviorId.InvertedFluster -> 6f * geometry.density
        else -> 12f * geometry.density
    }

    /**
     * Birth-only check for a candidate. The point itself must pass, and then so must a square
     * around it sized by half the rotated size plus the edge and glow widths. Unlike
     * isSafeForCandidatePackage it ignores motion.
     */
    private fun isSafeForCandidateBirth(
        geometry: HeroSceneGeometry,
        x: Float,
        y: Float,
        depth: HeroParticleDepth,
        spec: HeroParticleSpec,
        dpx: Float,
    ): Boolean {
        if (!geometry.isSafeForParticle(x, y, depth)) return false
        val edgeWidth = geometry.sizeDp(0.0045f, 0.75f, 1.15f) * geometry.density
        val strokeWidth = if (spec.kind == HeroParticleKind.SteamWisp) {
            geometry.sizeDp(0.009f, 1.8f, 2.4f) * geometry.density
        } else {
            geometry.sizeDp(0.01f, 1.8f, 2.6f) * geometry.density
        }
        val glowWidth = if (quality == HeroQuality.Standard && spec.primary) {
            strokeWidth * SoftGlowStrokeMultiplier
        } else {
            0f
        }
        val maxExtentPx = (candidateExtentPx(spec, dpx, geometry.density) * RotatedAabbFactor) +
            edgeWidth + glowWidth
        val envelopeD = maxExtentPx * 0.5f
        return isSafeForParticleBounds(
            geometry = geometry,
            left = x - envelopeD,
            top = y - envelopeD,
            right = x + envelopeD,
            bottom = y + envelopeD,
            depth = depth,
        )
    }

    /**
     * Finds a birth placement whose whole motion package passes the bounds checks, and writes it
     * to out and candidatePreflight. A cached passing placement is rebuilt and re-tested first,
     * then full scale at the base point is tried, and secondaries stop there. Primaries at Front
     * depth with a side anchor next try seven sideways shifts at full scale. Every primary then
     * tries eight placements at 0.65 trajectory and 0.85 size. Each outcome, including failure, is
     * written to the cache.
     */
    private fun resolveCandidatePreflight(
        score: HeroActiveScore,
        cue: HeroParticleCue,
        spec: HeroParticleSpec,
        geometry: HeroSceneGeometry,
        depth: HeroParticleDepth,
        anchorX: Float,
        anchorY: Float,
        baseX: Float,
        baseY: Float,
        lifetimeNanos: Long,
        bodyEnvelopeForGesture: Boolean,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform?,
        out: MutableHeroPointPx,
    ): Boolean {
        // Behaviors without an fx spec fall back to their enum ordinal as the key.
        val specId = score.score.fxSpec?.stableId ?: score.score.id.ordinal
        // Adds 10 for gesture scores, whose orbit padding is larger, so the two cases never share
        // an entry.
        val qualityKey = quality.ordinal + if (bodyEnvelopeForGesture) 10 else 0
        val dpx = geometry.ddp * geometry.density
        // Computed once; all attempts below test against the same inherited drift.
        writeCandidateInheritedVelocity(
            spec = spec,
            geometry = geometry,
            bodyAtCueNanos = bodyAtCueNanos,
            previousBodyAtCueNanos = previousBodyAtCueNanos,
            dpx = dpx,
            out = candidateInheritedVelocity,
        )
        val cacheIndex = findPreflightCache(specId, cue.cueId, spec.candidateId, geometry.geometryEpoch, qualityKey)
        // The key ignores the body pose, so a hit is re-tested before use.
        if (cacheIndex >= 0) {
            val cachedTrajectory = preflightTrajectoryScales[cacheIndex]
            val cachedSize = preflightSizeScales[cacheIndex]
            // A cached failure has trajectory 0 and falls through to a full search.
            if (cachedTrajectory > 0f) {
                setCandidateBirthPoint(
                    anchorX = anchorX,
                    anchorY = anchorY,
                    baseX = baseX,
                    baseY = baseY,
                    spec = spec,
                    dpx = dpx,
                    trajectoryScale = cachedTrajectory,
                    out = out,
                )
                out.x += preflightShiftXs[cacheIndex]
                out.y += preflightShiftYs[cacheIndex]
                if (isSafeForCandidatePackage(
                        geometry = geometry,
                        x = out.x,
                        y = out.y,
                        depth = depth,
                        spec = spec,
                        dpx = geometry.ddp * geometry.density,
                        lifetimeNanos = lifetimeNanos,
                        trajectoryScale = cachedTrajectory,
                        sizeScale = cachedSize,
                        bodyEnvelopeForGesture = bodyEnvelopeForGesture,
                        inheritedVx = candidateInheritedVelocity.x,
                        inheritedVy = candidateInheritedVelocity.y,
                    )
                ) {
                    candidatePreflight.trajectoryScale = cachedTrajectory
                    candidatePreflight.sizeScale = cachedSize
                    candidatePreflight.shiftX = preflightShiftXs[cacheIndex]
                    candidatePreflight.shiftY = preflightShiftYs[cacheIndex]
                    return true
                }
            }
        }
        // At full scale the base point already is the birth point, offset and jitter included.
        if (isSafeForCandidatePackage(
                geometry = geometry,
                x = baseX,
                y = baseY,
                depth = depth,
                spec = spec,
                dpx = dpx,
                lifetimeNanos = lifetimeNanos,
                trajectoryScale = 1f,
                sizeScale = 1f,
                bodyEnvelopeForGesture = bodyEnvelopeForGesture,
                inheritedVx = candidateInheritedVelocity.x,
                inheritedVy = candidateInheritedVelocity.y,
            )
        ) {
            candidatePreflight.trajectoryScale = 1f
            candidatePreflight.sizeScale = 1f
            candidatePreflight.shiftX = 0f
            candidatePreflight.shiftY = 0f
            // On a miss, the entry goes to the hashed index and overwrites whatever was stored
            // there.
            writePreflightCache(
                index = if (cacheIndex >= 0) cacheIndex else {
                    preflightCacheReplacement(specId, cue.cueId, spec.candidateId, geometry.geometryEpoch, qualityKey)
                },
                stableSpecId = specId,
                cueId = cue.cueId,
                candidateId = spec.candidateId,
                epoch = geometry.geometryEpoch,
                qualityKey = qualityKey,
                trajectoryScale = 1f,
                sizeScale = 1f,
                shiftX = 0f,
                shiftY = 0f,
            )
            return true
        }
        // Secondary candidates are never shifted or shrunk.
        if (!spec.primary) {
            writePreflightCache(
                index = if (cacheIndex >= 0) cacheIndex else {
                    preflightCacheReplacement(specId, cue.cueId, spec.candidateId, geometry.geometryEpoch, qualityKey)
                },
                stableSpecId = specId,
                cueId = cue.cueId,
                candidateId = spec.candidateId,
                epoch = geometry.geometryEpoch,
                qualityKey = qualityKey,
                trajectoryScale = 0f,
                sizeScale = 0f,
                shiftX = 0f,
                shiftY = 0f,
            )
            return false
        }

        // Primary candidates first try sideways shifts at full scale, then a reduced trajectory and size.
        val sideDirection = sideOutwardDirection(spec.anchor)
        // Sideways shifts apply only to Front particles on side anchors. Attempts 0 to 6 use 0.10,
        // 0.18 and 0.26 D outward, then 0.10, 0.18, 0.26 and 0.34 D the opposite way. Example:
        // with dpx 400 on a right anchor, the first shift is 40 px to the right.
        if (depth == HeroParticleDepth.Front && sideDirection != 0f) {
            for (shiftAttempt in 0 until CandidateSideShiftAttempts) {
                val shiftX = sideDirection * dpx * candidateSideShiftD(shiftAttempt)
                // Rebuilt from the anchor on each attempt, so shifts never pile up.
                setCandidateBirthPoint(anchorX, anchorY, baseX, baseY, spec, dpx, trajectoryScale = 1f, out = out)
                out.x += shiftX
                if (isSafeForCandidatePackage(
                        geometry = geometry,
                        x = out.x,
                        y = out.y,
                        depth = depth,
                        spec = spec,
                        dpx = dpx,
                        lifetimeNanos = lifetimeNanos,
                        trajectoryScale = 1f,
                        sizeScale = 1f,
                        bodyEnvelopeForGesture = bodyEnvelopeForGesture,
                        inheritedVx = candidateInheritedVelocity.x,
                        inheritedVy = candidateInheritedVelocity.y,
                    )
                ) {
                    candidatePreflight.trajectoryScale = 1f
                    candidatePreflight.sizeScale = 1f
                    candidatePreflight.shiftX = shiftX
                    candidatePreflight.shiftY = 0f
                    writePreflightCache(
                        index = if (cacheIndex >= 0) cacheIndex else {
                            preflightCacheReplacement(specId, cue.cueId, spec.candidateId, geometry.geometryEpoch, qualityKey)
                        },
                        stableSpecId = specId,
                        cueId = cue.cueId,
                        candidateId = spec.candidateId,
                        epoch = geometry.geometryEpoch,
                        qualityKey = qualityKey,
                        trajectoryScale = 1f,
                        sizeScale = 1f,
                        shiftX = shiftX,
                        shiftY = 0f,
                    )
                    return true
                }
            }
        }

        // Eight attempts: attempt 0 is unshifted and attempt k uses shift k-1. Without a side
        // anchor at Front depth, every attempt uses shift 0 and tests the same placement.
        for (shiftAttempt in 0..CandidateSideShiftAttempts) {
            val shiftX = if (sideDirection == 0f || depth != HeroParticleDepth.Front || shiftAttempt <= 0) {
                0f
            } else {
                sideDirection * dpx * candidateSideShiftD(shiftAttempt - 1)
            }
            // Pulls the offset toward the anchor. Example: a base point 100 px right of the anchor
            // moves to 65 px.
            setCandidateBirthPoint(
                anchorX = anchorX,
                anchorY = anchorY,
                baseX = baseX,
                baseY = baseY,
                spec = spec,
                dpx = dpx,
                trajectoryScale = MinimumTrajectoryScale,
                out = out,
            )
            out.x += shiftX
            if (!isSafeForCandidatePackage(
                    geometry = geometry,
                    x = out.x,
                    y = out.y,
                    depth = depth,
                    spec = spec,
                    dpx = dpx,
                    lifetimeNanos = lifetimeNanos,
                    trajectoryScale = MinimumTrajectoryScale,
                    sizeScale = MinimumPrimarySizeScale,
                    bodyEnvelopeForGesture = bodyEnvelopeForGesture,
                    inheritedVx = candidateInheritedVelocity.x,
                    inheritedVy = candidateInheritedVelocity.y,
                )
            ) {
                continue
            }
            candidatePreflight.trajectoryScale = MinimumTrajectoryScale
            candidatePreflight.sizeScale = MinimumPrimarySizeScale
            candidatePreflight.shiftX = shiftX
            candidatePreflight.shiftY = 0f
            writePreflightCache(
                index = if (cacheIndex >= 0) cacheIndex else {
                    preflightCacheReplacement(specId, cue.cueId, spec.candidateId, geometry.geometryEpoch, qualityKey)
                },
                stableSpecId = specId,
                cueId = cue.cueId,
                candidateId = spec.candidateId,
                epoch = geometry.geometryEpoch,
                qualityKey = qualityKey,
                trajectoryScale = MinimumTrajectoryScale,
                sizeScale = MinimumPrimarySizeScale,
                shiftX = shiftX,
                shiftY = 0f,
            )
            return true
        }
        // No placement passed, so the failure is cached.
        writePreflightCache(
            index = if (cacheIndex >= 0) cacheIndex else {
                preflightCacheReplacement(specId, cue.cueId, spec.candidateId, geometry.geometryEpoch, qualityKey)
            },
            stableSpecId = specId,
            cueId = cue.cueId,
            candidateId = spec.candidateId,
            epoch = geometry.geometryEpoch,
            qualityKey = qualityKey,
            trajectoryScale = 0f,
            sizeScale = 0f,
            shiftX = 0f,
            shiftY = 0f,
        )
        return false
    }

    /**
     * -1 for the left family, +1 for the right family and 0 for centred anchors.
     */
    private fun sideOutwardDirection(anchor: HeroAnchor): Float = when (anchor) {
        HeroAnchor.LeftUpper,
        HeroAnchor.LeftMiddle,
        HeroAnchor.LeftLower,
        HeroAnchor.TopLeft,
        HeroAnchor.CheekOutsideLeft,
        HeroAnchor.CrownLeft,
        -> -1f
        HeroAnchor.RightUpper,
        HeroAnchor.RightMiddle,
        HeroAnchor.RightLower,
        HeroAnchor.TopRight,
        HeroAnchor.CheekOutsideRight,
        HeroAnchor.CrownRight,
        -> 1f
        else -> 0f
    }

    /**
     * Birth point for a given trajectory scale. Non-orbit specs scale the base point toward the
     * anchor, which also scales the jitter. Orbit specs rebuild the start point with scaled radii
     * and the unscaled spec offset.
     */
    private fun setCandidateBirthPoint(
        anchorX: Float,
        anchorY: Float,
        baseX: Float,
        baseY: Float,
        spec: HeroParticleSpec,
        dpx: Float,
        trajectoryScale: Float,
        out: MutableHeroPointPx,
    ) {
        val attached = spec.motion as? HeroParticleMotion.AttachedOrbit
        if (attached == null) {
            setScaledCandidatePoint(anchorX, anchorY, baseX, baseY, trajectoryScale, out)
            return
        }

        val angle = Math.toRadians(attached.phaseDeg.toDouble()).toFloat()
        val radiusX = attached.radiusXD * dpx * trajectoryScale
        val radiusY = attached.radiusYD * dpx * trajectoryScale
        out.set(
            anchorX + radiusX * cos(angle) + spec.offsetXD * dpx,
            anchorY + radiusY * sin(angle) + spec.offsetYD * dpx,
        )
    }

    /**
     * Linear pull toward the anchor. Example: anchor (100, 200), base (140, 180) and scale 0.65
     * give (126, 187).
     */
    private fun setScaledCandidatePoint(
        anchorX: Float,
        anchorY: Float,
        baseX: Float,
        baseY: Float,
        trajectoryScale: Float,
        out: MutableHeroPointPx,
    ) {
        out.set(anchorX + (baseX - anchorX) * trajectoryScale, anchorY + (baseY - anchorY) * trajectoryScale)
    }

    /**
     * Tests the box a candidate could cover over its whole life. The box is the motion bounds at
     * full age, plus half the rotated size times sizeScale, plus half the edge and glow widths,
     * plus orbit padding. Coordinates are pixels around the motion origin, which for orbits is the
     * orbit centre. Non-finite points fail.
     */
    private fun isSafeForCandidatePackage(
        geometry: HeroSceneGeometry,
        x: Float,
        y: Float,
        depth: HeroParticleDepth,
        spec: HeroParticleSpec,
        dpx: Float,
        lifetimeNanos: Long,
        trajectoryScale: Float,
        sizeScale: Float,
        bodyEnvelopeForGesture: Boolean,
        inheritedVx: Float = 0f,
        inheritedVy: Float = 0f,
    ): Boolean {
        if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) return false
        val edgeWidth = geometry.sizeDp(0.0045f, 0.75f, 1.15f) * geometry.density
        val strokeWidth = if (spec.kind == HeroParticleKind.SteamWisp) {
            geometry.sizeDp(0.009f, 1.8f, 2.4f) * geometry.density
        } else {
            geometry.sizeDp(0.01f, 1.8f, 2.6f) * geometry.density
        }
        // Half-extent: the size times the √2 factor for any rotation, halved.
        val extentEnvelope = candidateExtentPx(spec, dpx, geometry.density) * sizeScale * RotatedAabbFactor * 0.5f
        val glowWidth = if (quality == HeroQuality.Standard && spec.primary) {
            strokeWidth * SoftGlowStrokeMultiplier
        } else {
            0f
        }
        val strokeEnvelope = (edgeWidth + glowWidth) * 0.5f
        // Age is the whole lifetime, so the box covers the end of the path.
        motionBounds(
            spec = spec,
            dpx = dpx,
            ageNanos = lifetimeNanos,
            trajectoryScale = trajectoryScale,
            inheritedVx = inheritedVx,
            inheritedVy = inheritedVy,
            out = candidateBounds,
        )
        // Attached orbits are bounded around the orbit centre rather than the birth point.
        val attached = spec.motion as? HeroParticleMotion.AttachedOrbit
        var originX = x
        var originY = y
        if (attached != null) {
            val angle = Math.toRadians(attached.phaseDeg.toDouble()).toFloat()
            originX -= attached.radiusXD * dpx * trajectoryScale * cos(angle)
            originY -= attached.radiusYD * dpx * trajectoryScale * sin(angle)
        }
        // Orbits get extra padding: 0.14 D for gesture scores and 0.06 D otherwise.
        val safetyPaddingD = if (attached != null) {
            dpx * if (bodyEnvelopeForGesture) AttachedGestureEnvelopeD else AttachedOrdinaryEnvelopeD
        } else {
            0f
        }
        return isSafeForParticleBounds(
            geometry = geometry,
            left = candidateBounds.minX + originX - extentEnvelope - strokeEnvelope - safetyPaddingD,
            top = candidateBounds.minY + originY - extentEnvelope - strokeEnvelope - safetyPaddingD,
            right = originX + candidateBounds.maxX + extentEnvelope + strokeEnvelope + safetyPaddingD,
            bottom = originY + candidateBounds.maxY + extentEnvelope + strokeEnvelope + safetyPaddingD,
            depth = depth,
        )
    }

    /**
     * Displacement box from the birth point over ages 0 to ageNanos, in pixels. The inherited
     * eased drift is added for every motion except orbits. Ballistic uses the start, end and apex;
     * FloatUp adds a sway of twice the amplitude each way; EaseOutRay spans the full ray distance;
     * CubicDrift uses the control points, whose box holds the whole Bezier curve; orbits use the
     * radii.
     */
    private fun motionBounds(
        spec: HeroParticleSpec,
        dpx: Float,
        ageNanos: Long,
        trajectoryScale: Float,
        inheritedVx: Float = 0f,
        inheritedVy: Float = 0f,
        out: CandidateBounds,
    ) {
        val t = ageNanos.coerceAtLeast(0L) / 1e9f
        val inheritedEaseDisplacement = inheritedEaseDisplacementSeconds(t)
        val inheritedXDisplacement = inheritedVx * inheritedEaseDisplacement * trajectoryScale
        val inheritedMinX = min(0f, inheritedXDisplacement)
        val inheritedMaxX = max(0f, inheritedXDisplacement)
        val inheritedYDisplacement = inheritedEaseDisplacement * inheritedVy * trajectoryScale
        val inheritedMinY = min(0f, inheritedYDisplacement)
        val inheritedMaxY = max(0f, inheritedYDisplacement)
        when (val motion = spec.motion) {
            is HeroParticleMotion.Ballistic -> {
                val xDisplacement = motion.vxDPerSecond * trajectoryScale * dpx * t
                val yDisplacement =
                    motion.vyDPerSecond * trajectoryScale * dpx * t +
                        motion.ayDPerSecondSquared * 0.5f * trajectoryScale * dpx * t * t
                var minY = min(0f, yDisplacement)
                var maxY = max(0f, yDisplacement)
                if (motion.ayDPerSecondSquared != 0f) {
                    // Scaling vy and ay alike leaves the apex time unchanged, so the unscaled
                    // values are enough.
                    val apexT = -motion.vyDPerSecond / motion.ayDPerSecondSquared
                    if (apexT > 0f && apexT < t) {
                        val apexY = motion.vyDPerSecond * trajectoryScale * dpx * apexT +
                            motion.ayDPerSecondSquared * 0.5f * trajectoryScale * dpx * apexT * apexT
                        minY = min(minY, apexY)
                        maxY = max(maxY, apexY)
                    }
                }
                out.minX = min(0f, xDisplacement) + inheritedMinX
                out.maxX = max(0f, xDisplacement) + inheritedMaxX
                out.minY = minY + inheritedMinY
                out.maxY = maxY + inheritedMaxY
            }
            is HeroParticleMotion.FloatUp -> {
                val xDisplacement = motion.vxDPerSecond * trajectoryScale * dpx * t
                // The sway term is the amplitude times a difference of two sines, so it stays
                // within twice the amplitude.
                val xSway = abs(motion.amplitudeD * trajectoryScale) * dpx * 2f
                val yDisplacement = motion.vyDPerSecond * trajectoryScale * dpx * t
                out.minX = min(0f, xDisplacement) - xSway + inheritedMinX
                out.maxX = max(0f, xDisplacement) + xSway + inheritedMaxX
                out.minY = min(0f, yDisplacement) + inheritedMinY
                out.maxY = max(0f, yDisplacement) + inheritedMaxY
            }
            is HeroParticleMotion.EaseOutRay -> {
                val radians = Math.toRadians(motion.angleDeg.toDouble())
                // Real progress stays below 1, so the full distance bounds it.
                val distance = motion.distanceD * trajectoryScale * dpx
                val xDisplacement = cos(radians).toFloat() * distance
                val yDisplacement = sin(radians).toFloat() * distance
                out.minX = min(0f, xDisplacement) + inheritedMinX
                out.maxX = max(0f, xDisplacement) + inheritedMaxX
                out.minY = min(0f, yDisplacement) + inheritedMinY
                out.maxY = max(0f, yDisplacement) + inheritedMaxY
            }
            is HeroParticleMotion.CubicDrift -> {
                out.minX = minOf(0f, motion.p1XD, motion.p2XD, motion.p3XD) * dpx * trajectoryScale + inheritedMinX
                out.maxX = maxOf(0f, motion.p1XD, motion.p2XD, motion.p3XD) * dpx * trajectoryScale + inheritedMaxX
                out.minY = minOf(0f, motion.p1YD, motion.p2YD, motion.p3YD) * dpx * trajectoryScale + inheritedMinY
                out.maxY = maxOf(0f, motion.p1YD, motion.p2YD, motion.p3YD) * dpx * trajectoryScale + inheritedMaxY
            }
            is HeroParticleMotion.AttachedOrbit -> {
                out.minX = -abs(motion.radiusXD) * dpx * trajectoryScale
                out.maxX = abs(motion.radiusXD) * dpx * trajectoryScale
                out.minY = -abs(motion.radiusYD) * dpx * trajectoryScale
                out.maxY = abs(motion.radiusYD) * dpx * trajectoryScale
            }
        }
    }

    /**
     * Integral of an exponentially decaying unit speed: 0.12 x (1 - e^(-t/0.12)). Example: t =
     * 0.12 s gives about 0.076 s. The limit is 0.12 s, so 100 px/s of inherited speed moves a
     * particle at most 12 px.
     */
    private fun inheritedEaseDisplacementSeconds(seconds: Float): Float =
        InheritedEaseTimeConstantSeconds *
            (1f - exp(-seconds.coerceAtLeast(0f) / InheritedEaseTimeConstantSeconds))

    /**
     * Linear scan of all 48 entries; returns the first full key match, or -1.
     */
    private fun findPreflightCache(
        stableSpecId: Int,
        cueId: Long,
        candidateId: Int,
        epoch: Long,
        qualityKey: Int,
    ): Int {
        preflightSpecIds.indices.forEach { index ->
            if (preflightSpecIds[index] == stableSpecId &&
                preflightCueIds[index] == cueId &&
                preflightCandidateIds[index] == candidateId &&
                preflightEpochs[index] == epoch &&
                preflightQualities[index] == qualityKey
            ) {
                return index
            }
        }
        return -1
    }

    /**
     * Hashes the key into an index. Different keys can share an index and overwrite each other, so
     * the cache only remembers the latest key per index.
     */
    private fun preflightCacheReplacement(
        stableSpecId: Int,
        cueId: Long,
        candidateId: Int,
        epoch: Long,
        qualityKey: Int,
    ): Int {
        val seed = (stableSpecId * 31L + candidateId)
            .xor(rotateForSeed(cueId, 13))
            .xor(rotateForSeed(epoch, 29))
            .xor(qualityKey.toLong())
        // Clearing the sign bit keeps the remainder within 0 to 47.
        return ((seed and Long.MAX_VALUE) % preflightSpecIds.size).toInt()
    }

    /**
     * Overwrites one entry with a key and its outcome.
     */
    private fun writePreflightCache(
        index: Int,
        stableSpecId: Int,
        cueId: Long,
        candidateId: Int,
        epoch: Long,
        qualityKey: Int,
        trajectoryScale: Float,
        sizeScale: Float,
        shiftX: Float,
        shiftY: Float,
    ) {
        preflightSpecIds[index] = stableSpecId
        preflightCueIds[index] = cueId
        preflightCandidateIds[index] = candidateId
        preflightEpochs[index] = epoch
        preflightQualities[index] = qualityKey
        preflightTrajectoryScales[index] = trajectoryScale
        preflightSizeScales[index] = sizeScale
        preflightShiftXs[index] = shiftX
        preflightShiftYs[index] = shiftY
    }

    /**
     * Predicts the inherited velocity a non-orbit candidate will get: anchor velocity times 0.35,
     * capped in magnitude at 0.12 D per second with the direction kept. Orbits, and calls without
     * an earlier body, get zero. Example: dpx 400 caps speed at 48 px/s, so (60, 80), with speed
     * 100, becomes (28.8, 38.4).
     */
    private fun writeCandidateInheritedVelocity(
        spec: HeroParticleSpec,
        geometry: HeroSceneGeometry,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform?,
        dpx: Float,
        out: MutableHeroVectorPx,
    ) {
        // Cleared first, so a zero case never carries over a previous candidate's value.
        out.set(0f, 0f)
        if (previousBodyAtCueNanos != null && spec.motion !is HeroParticleMotion.AttachedOrbit) {
            geometry.writeAnchorVelocityScenePx(
                anchor = candidateAnchor,
                currentBody = bodyAtCueNanos,
                previousBody = previousBodyAtCueNanos,
                sampleIntervalNanos = AnchorVelocitySampleNanos,
                currentMatrix = matrix,
                previousMatrix = previousMatrix,
                currentPoint = previousPoint,
                previousPoint = anchorPreviousPoint,
                out = anchorVelocity,
            )
            val inheritedVx = anchorVelocity.x * AnchorVelocityContribution
            val inheritedVy = anchorVelocity.y * AnchorVelocityContribution
            val maximumInheritedSpeed = InheritedVelocityCapDPerSecond * dpx
            val speed = hypot(inheritedVx.toDouble(), inheritedVy.toDouble()).toFloat()
            // The speed > 0 test guards the division.
            val scale = if (speed > maximumInheritedSpeed && speed > 0f) {
                maximumInheritedSpeed / speed
            } else {
                1f
            }
            out.set(inheritedVx * scale, inheritedVy * scale)
        }
    }

    /**
     * Box test in scene pixels. The box must be finite, not inverted and fully inside the fx
     * viewport. It must also be free of every protected rectangle and, for Front depth only, clear
     * of the face rectangle. Overlap uses strict comparisons, so a box that only touches an edge
     * does not overlap. A zero-size box tests a single point.
     */
    private fun isSafeForParticleBounds(
        geometry: HeroSceneGeometry,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        depth: HeroParticleDepth,
    ): Boolean {
        if (left.isInfinite() || left.isNaN() || top.isInfinite() || top.isNaN() || right.isInfinite() || right.isNaN() || bottom.isInfinite() || bottom.isNaN()) {
            return false
        }
        if (right < left || bottom < top) return false
        val viewport = geometry.fxViewportPx
        if (left < viewport.left || top < viewport.top || right > viewport.right || bottom > viewport.bottom) {
            return false
        }
        repeat(geometry.protectedRectCount) { index ->
            val rect = geometry.protectedRectAt(index)
            if (left < rect.right && right > rect.left && top < rect.bottom && bottom > rect.top) return false
        }
        return depth != HeroParticleDepth.Front ||
            !(left < currentFaceBounds.right && right > currentFaceBounds.left && top < currentFaceBounds.bottom && bottom > currentFaceBounds.top)
    }

    /**
     * Drawn size in pixels. candidateSizeDp takes ddp, recovered as dpx over density with density
     * floored at 0.001, and the result is converted back with density and floored at 0.
     */
    private fun candidateExtentPx(spec: HeroParticleSpec, dpx: Float, density: Float): Float =
        (candidateSizeDp(spec, dpx / density.coerceAtLeast(0.001f)) * density).coerceAtLeast(0f)

    /**
     * Size in dp: sizeRatio times ddp, clamped between the spec's min (floored at 0) and max
     * (raised to at least the min), times a non-negative multiplier. Example: ratio 0.02 and ddp
     * 360 give 7.2, clamping to [4, 6] gives 6, and a multiplier of 1.5 gives 9.
     */
    private fun candidateSizeDp(spec: HeroParticleSpec, ddp: Float): Float {
        val minimumDp = spec.sizeMinDp.coerceAtLeast(0f)
        val maximumDp = spec.sizeMaxDp.coerceAtLeast(spec.sizeMinDp)
        return (spec.sizeRatio * ddp).coerceIn(minimumDp, maximumDp) * spec.sizeMultiplier.coerceAtLeast(0f)
    }

    /**
     * Sets a candidate slot's motion from its spec. Non-orbit particles with an earlier body get
     * the anchor's velocity times 0.35, capped like the preflight prediction and then multiplied
     * by trajectoryScale, which matches what motionBounds assumed. Ballistic and FloatUp get
     * scaled velocity, and Ballistic also gets its scaled vertical acceleration. The other motions
     * are computed from the spec in sampleCandidateMotion and keep zero velocity.
     */
    private fun configureCandidateMotion(
        particle: Particle,
        spec: HeroParticleSpec,
        geometry: HeroSceneGeometry,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform?,
        dpx: Float,
    ) {
        val trajectoryScale = particle.trajectoryScale
        particle.inheritedVx = 0f
        particle.inheritedVy = 0f
        if (spec.motion !is HeroParticleMotion.AttachedOrbit && previousBodyAtCueNanos != null) {
            // particle.anchor equals candidateAnchor from the preflight, so both sample the same
            // point.
            geometry.writeAnchorVelocityScenePx(
                anchor = particle.anchor,
                currentBody = bodyAtCueNanos,
                previousBody = previousBodyAtCueNanos,
                sampleIntervalNanos = AnchorVelocitySampleNanos,
                currentMatrix = matrix,
                previousMatrix = previousMatrix,
                currentPoint = point,
                previousPoint = anchorPreviousPoint,
                out = anchorVelocity,
            )
            var inheritedVx = anchorVelocity.x * AnchorVelocityContribution
            var inheritedVy = anchorVelocity.y * AnchorVelocityContribution
            val maximumInheritedSpeed = InheritedVelocityCapDPerSecond * dpx
            val speed = hypot(inheritedVx.toDouble(), inheritedVy.toDouble()).toFloat()
            if (speed > maximumInheritedSpeed && speed > 0f) {
                val scale = maximumInheritedSpeed / speed
                inheritedVx *= scale
                inheritedVy *= scale
            }
            particle.inheritedVx = inheritedVx * trajectoryScale
            particle.inheritedVy = inheritedVy * trajectoryScale
        }
        when (val motion = spec.motion) {
            is HeroParticleMotion.Ballistic -> {
                particle.vx = motion.vxDPerSecond * dpx * trajectoryScale
                particle.vy = motion.vyDPerSecond * dpx * trajectoryScale
                particle.ax = 0f
                particle.ay = motion.ayDPerSecondSquared * dpx * trajectoryScale
            }
            is HeroParticleMotion.FloatUp -> {
                particle.vx = motion.vxDPerSecond * dpx * trajectoryScale
                particle.vy = motion.vyDPerSecond * dpx * trajectoryScale
                particle.ax = 0f
                particle.ay = 0f
            }
            is HeroParticleMotion.EaseOutRay,
            is HeroParticleMotion.CubicDrift,
            is HeroParticleMotion.AttachedOrbit,
            -> {
                particle.vx = 0f
                particle.vy = 0f
                particle.ax = 0f
                particle.ay = 0f
            }
        }
    }

    /**
     * Start phase in turns; for example, 90° gives 0.25. Other motions give 0.
     */
    private fun attachedPhaseTurns(motion: HeroParticleMotion): Float =
        (motion as? HeroParticleMotion.AttachedOrbit)?.phaseDeg?.div(360f) ?: 0f

    /**
     * Cancels every live particle without geometry, so each one freezes at its last drawn sample
     * if it has one.
     */
    fun cancel(activeNanos: Long) {
        cancel(activeNanos, geometry = null, body = null, instanceId = null)
    }

    /**
     * Cancels every live particle, sampling current positions from geometry and body when both are
     * given.
     */
    fun cancel(
        activeNanos: Long,
        geometry: HeroSceneGeometry?,
        body: MutableHeroBodyTransform?,
    ) {
        cancel(activeNanos, geometry, body, instanceId = null)
    }

    /**
     * Starts a fade-out on live particles that are not already fading, optionally only those of
     * one instance. Attached particles get a coasting position and velocity from
     * freezeAttachedParticle. Others get them by sampling now if geometry is given, from their
     * last drawn sample if not, or from their birth origin and configured velocity if never drawn.
     * All are then marked frozen in world mode, so samplePosition moves them a short eased
     * distance while writeFrame fades them over 120 ms.
     */
    fun cancel(
        activeNanos: Long,
        geometry: HeroSceneGeometry?,
        body: MutableHeroBodyTransform?,
        instanceId: Long?,
    ) {
        particles.forEach {
            if (it.active && it.cancelStartedAt < 0L && (instanceId == null || it.instanceId == instanceId)) {
                if (it.coordinateMode == HeroParticleCoordinateMode.AnchorAttached &&
                    geometry != null &&
                    body != null
                ) {
                    freezeAttachedParticle(it, activeNanos, geometry, body)
                } else if (geometry != null && body != null) {
                    geometry.writeBodyMatrix(body, matrix)
                    val age = activeNanos - it.bornAtNanos
                    samplePosition(it, age, geometry, matrix, point)
                    // Velocity from the last drawn sample. Example: x was 100 at 1.000 s and is
                    // 103 at 1.020 s, giving 150 px/s.
                    if (it.lastSampleNanos != Long.MIN_VALUE && activeNanos > it.lastSampleNanos) {
                        val dt = (activeNanos - it.lastSampleNanos) / 1e9f
                        it.vx = (point.x - it.lastX) / dt
                        it.vy = (point.y - it.lastY) / dt
                    } else {
                        // With no usable sample, stepping one 60 Hz frame back (about 16.67 ms)
                        // gives a finite difference.
                        val previousAge = age - 16_666_667L
                        samplePosition(it, previousAge, geometry, matrix, previousPoint)
                        it.vx = (point.x - previousPoint.x) / 0.016666668f
                        it.vy = (point.y - previousPoint.y) / 0.016666668f
                    }
                    it.x = point.x
                    it.y = point.y
                    it.ax = 0f
                    it.ay = 0f
                    it.motionStartedAtNanos = activeNanos
                } else if (
                    it.lastSampleNanos != Long.MIN_VALUE
                ) {
                    // Without geometry, a particle that was drawn before freezes at its last drawn
                    // position and velocity.
                    it.x = it.lastX
                    it.y = it.lastY
                    it.vx = it.lastVx
                    it.vy = it.lastVy
                    it.ax = 0f
                    it.ay = 0f
                    it.motionStartedAtNanos = activeNanos
                }
                it.motionStartedAtNanos = activeNanos
                it.cancelStartedAt = activeNanos
                // The fade starts from the alpha the particle has right now, so there is no jump.
                it.cancelStartAlpha = particleAlpha(it, activeNanos)
                // World mode keeps samplePosition on the frozen branch, even for attached
                // particles.
                it.coordinateMode = HeroParticleCoordinateMode.WorldAfterEmission
                it.frozenAtCancel = true
            }
        }
    }

    /**
     * Deactivates every particle and resets the birth budget. The epoch, the preflight cache, the
     * birth counter and quality are kept.
     */
    fun clear() {
        particles.forEach {
            it.active = false
            it.lastSampleNanos = Long.MIN_VALUE
        }
        birthsThisFrame = 0
        birthBudgetFrameNanos = Long.MIN_VALUE
    }

    /**
     * Advances the pool to activeNanos and fills frame with drawable particles in slot order. It
     * adopts or reacts to the geometry epoch and refreshes matrix and face bounds. It retires
     * particles past their lifetime or faded after a cancel, samples positions, and hides
     * particles whose point or reserved box fails the bounds test. The rest are written out.
     * Without geometry no bounds tests run, and D-scaled motion terms fall to zero.
     */
    fun writeFrame(
        activeNanos: Long,
        frame: MutableHeroFrame,
        geometry: HeroSceneGeometry?,
        body: MutableHeroBodyTransform,
    ) {
        if (geometryEpoch != Long.MIN_VALUE && geometry != null && geometryEpoch != geometry.geometryEpoch) {
            clear()
            geometryEpoch = geometry.geometryEpoch
        } else if (geometry != null && geometryEpoch == Long.MIN_VALUE) {
            geometryEpoch = geometry.geometryEpoch
        }
        if (geometry != null) {
            // With null geometry, the matrix and face bounds from earlier calls stay as they were.
            geometry.writeBodyMatrix(body, matrix)
            geometry.writeFaceExclusionScenePx(matrix, currentFaceBounds)
        }
        var index = 0
        // Once frame is full the loop breaks, so later slots are neither retired nor sampled this
        // frame.
        for (particle in particles) {
            if (!particle.active) continue
            val age = activeNanos - particle.bornAtNanos
            var alpha = particleAlpha(particle, activeNanos)
            if (particle.cancelStartedAt >= 0L) {
                // The cancel fade runs over 120 ms and can only lower the alpha, never raise it.
                val cancelProgress = ((activeNanos - particle.cancelStartedAt) / CancelFadeNanos.toFloat()).coerceIn(0f, 1f)
                alpha = minOf(alpha, HeroMotionMath.smoothLerp(particle.cancelStartAlpha, 0f, cancelProgress))
            }
            // Retirement resets the sample, so a later occupant starts clean.
            if (age >= particle.lifetimeNanos || (particle.cancelStartedAt >= 0L && alpha <= 0.001f)) {
                particle.active = false
                particle.lastSampleNanos = Long.MIN_VALUE
                continue
            }
            if (index >= frame.particles.size) {
                break
            }

            samplePosition(particle, age, geometry, matrix, point)
            // Attached particles switch between Front and Back as they orbit.
            val depth = particleDepth(particle, age)
            val spec = particle.spec
            // Candidate extent follows the age-based size curve and the preflight's size scale;
            // legacy particles reserve nothing here.
            val maxExtentPx = if (spec != null && geometry != null) {
                candidateExtentPx(spec, geometry.ddp * geometry.density, geometry.density) *
                    candidateSizeScale(particle, age) *
                    particle.sizeSafetyScale
            } else {
                0f
            }
            // The same reservation the preflight made: rotated extent plus edge width plus glow
            // width.
            val reservedExtentPx = RotatedAabbFactor * maxExtentPx +
                particle.edgeWidthPx +
                if (particle.glowEnabled) particle.lineWidthPx * SoftGlowStrokeMultiplier else 0f
            // Unsafe particles stay alive but are not drawn this frame.
            if (geometry != null) {
                // The centre is tested first, then the whole reserved box.
                if (!isSafeForParticleBounds(geometry, point.x, point.y, point.x, point.y, depth)) {
                    // Hidden particles still record a sample, so velocity estimates stay
                    // continuous for a later cancel.
                    rememberSample(particle, activeNanos, point.x, point.y)
                    continue
                }
                if (reservedExtentPx > 0f &&
                    !isSafeForParticleBounds(
                        geometry = geometry,
                        left = point.x - reservedExtentPx * 0.5f,
                        top = point.y - reservedExtentPx * 0.5f,
                        right = point.x + reservedExtentPx * 0.5f,
                        bottom = point.y + reservedExtentPx * 0.5f,
                        depth = depth,
                    )
                ) {
                    rememberSample(particle, activeNanos, point.x, point.y)
                    continue
                }
            }

            // Frame slots are reused, and every output field is set in both branches.
            val out = frame.particles[index]
            out.active = true
            out.ownerBehaviorId = particle.ownerBehaviorId
            out.cueId = particle.cueId
            out.kind = particle.kind
            out.depth = depth
            out.x = point.x
            out.y = point.y
            out.alpha = alpha
            out.instanceId = particle.instanceId
            out.candidateId = particle.candidateId
            if (spec != null && geometry != null) {
                out.scale = candidateSizeScale(particle, age)
                out.maxExtentPx = maxExtentPx
                out.colorArgb = particle.colorArgb
                out.edgeWidthPx = particle.edgeWidthPx
                out.lineWidthPx = particle.lineWidthPx
                // Glow also depends on the current quality, in case it dropped after birth.
                out.glowEnabled = quality == HeroQuality.Standard && particle.glowEnabled
                out.rotationDegrees = candidateRotation(particle, age)
            } else {
                // Legacy look: scale grows from 0.8 to 1.1 over the life, and rotation advances
                // 0.02° per whole millisecond, which is 20° per second.
                val progress = age.toFloat() / particle.lifetimeNanos.toFloat()
                out.scale = HeroMotionMath.smoothLerp(0.8f, 1.1f, progress)
                out.maxExtentPx = 0f
                out.colorArgb = particle.colorArgb
                out.edgeWidthPx = 0f
                out.lineWidthPx = 0f
                out.glowEnabled = false
                out.rotationDegrees = (age / 1_000_000L) * 0.02f
            }
            rememberSample(particle, activeNanos, point.x, point.y)
            index += 1
        }
        // Slots past the count are marked inactive, so stale entries are not drawn.
        frame.particleCount = index
        for (inactiveIndex in index until frame.particles.size) {
            frame.particles[inactiveIndex].active = false
        }
    }

    /**
     * Scans all 48 slots, and callers inside loops pay this on every iteration.
     */
    fun activeCount(): Int = particles.count { it.active }

    /**
     * Legacy particle velocity. Attached cues stay still relative to the anchor. Otherwise the
     * direction comes from the cue's sign, then the resolved anchor's side, then birth-order
     * parity. Speed comes from the seeded unit and is rotated into scene space with the body, and
     * uncapped inherited anchor velocity at 0.35 is added. Example: unit 0.25 gives 10.5 dp/s
     * sideways and 17.5 dp/s upward for ordinary behaviors.
     */
    private fun configureVelocity(
        particle: Particle,
        cue: HeroParticleCue,
        score: HeroActiveScore,
        geometry: HeroSceneGeometry,
        bodyAtCueNanos: MutableHeroBodyTransform,
        previousBodyAtCueNanos: MutableHeroBodyTransform?,
        unit: Float,
    ) {
        if (cue.coordinateMode == HeroParticleCoordinateMode.AnchorAttached) {
            particle.vx = 0f
            particle.vy = 0f
            particle.ax = 0f
            particle.ay = 0f
            return
        }
        val sideDirection = sideOutwardDirection(particle.anchor)
        val direction = when {
            cue.directionSign != 0 -> cue.directionSign
            sideDirection != 0f -> sideDirection.toInt()
            particle.birthOrder % 2L == 0L -> -1
            else -> 1
        }
        val vxDps = (10f * unit + 8f) * direction
        val vyDps = when {
            cue.kind == HeroParticleKind.SteamCurl -> -12f
            score.score.id == BehaviorId.InvertedFluster -> -(unit * 12f + 18f)
            else -> -(unit * 14f + 14f)
        }
        geometry.writeSceneVectorDpPerSecond(vxDps, vyDps, bodyAtCueNanos, velocity)
        particle.inheritedVx = 0f
        particle.inheritedVy = 0f
        if (previousBodyAtCueNanos != null) {
            geometry.writeAnchorVelocityScenePx(
                anchor = particle.anchor,
                currentBody = bodyAtCueNanos,
                previousBody = previousBodyAtCueNanos,
                sampleIntervalNanos = AnchorVelocitySampleNanos,
                currentMatrix = matrix,
                previousMatrix = previousMatrix,
                currentPoint = point,
                previousPoint = anchorPreviousPoint,
                out = anchorVelocity,
            )
            particle.inheritedVx = anchorVelocity.x * AnchorVelocityContribution
            particle.inheritedVy = anchorVelocity.y * AnchorVelocityContribution
        }
        particle.vx = velocity.x
        particle.vy = velocity.y
        particle.ax = 0f
        // Gravity-like pull in px/s², matching legacyAccelerationY.
        particle.ay = when {
            cue.kind == HeroParticleKind.SteamCurl -> 0f
            score.score.id == BehaviorId.InvertedFluster -> 6f * geometry.density
            else -> 12f * geometry.density
        }
    }

    /**
     * Freezes an attached particle at its current orbit position, with a velocity from its last
     * drawn sample or from one frame back, and records the sample. cancel then switches it to
     * world mode.
     */
    private fun freezeAttachedParticle(
        particle: Particle,
        activeNanos: Long,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform,
    ) {
        geometry.writeBodyMatrix(body, matrix)
        val age = activeNanos - particle.bornAtNanos
        samplePosition(particle, age, geometry, matrix, point)
        if (particle.lastSampleNanos != Long.MIN_VALUE && activeNanos > particle.lastSampleNanos) {
            val dt = (activeNanos - particle.lastSampleNanos) / 1e9f
            particle.vx = (point.x - particle.lastX) / dt
            particle.vy = (point.y - particle.lastY) / dt
        } else {
            val previousAge = age - 16_666_667L
            samplePosition(particle, previousAge, geometry, matrix, previousPoint)
            particle.vx = (point.x - previousPoint.x) / 0.016666668f
            particle.vy = (point.y - previousPoint.y) / 0.016666668f
        }
        particle.x = point.x
        particle.y = point.y
        particle.ax = 0f
        particle.ay = 0f
        particle.motionStartedAtNanos = activeNanos
        rememberSample(particle, activeNanos, point.x, point.y)
    }

    /**
     * Position at a given age. For candidates, attached ones orbit the current anchor, frozen ones
     * coast and the rest follow their spec motion. For legacy particles, frozen ones coast, and
     * attached ones use the anchor orbit with lifetime progress and phase. The rest follow
     * constant velocity, eased inherited drift and acceleration from x and y, timed since
     * motionStartedAtNanos.
     */
    private fun samplePosition(
        particle: Particle,
        ageNanos: Long,
        geometry: HeroSceneGeometry?,
        matrix: MutableHeroBodyMatrix,
        out: MutableHeroPointPx,
    ) {
        val spec = particle.spec
        if (spec != null) {
            if (particle.coordinateMode == HeroParticleCoordinateMode.AnchorAttached && geometry != null) {
                sampleAttachedOrbit(
                    spec = spec,
                    anchor = particle.anchor,
                    geometry = geometry,
                    matrix = matrix,
                    out = out,
                    ageNanos = ageNanos,
                    lifetimeNanos = particle.lifetimeNanos,
                    trajectoryScale = particle.trajectoryScale,
                    preflightShiftX = particle.preflightShiftX,
                    preflightShiftY = particle.preflightShiftY,
                )
            } else if (particle.frozenAtCancel) {
                // After a cancel the particle coasts a short, easing distance along its frozen velocity.
                val seconds = (particle.bornAtNanos + ageNanos - particle.motionStartedAtNanos)
                    .coerceAtLeast(0L) / 1e9f
                // Coast of 0.06 x (1 - e^(-t/0.06)) seconds of velocity. Example: 200 px/s moves
                // about 7.6 px after 60 ms and never more than 12 px.
                val displacementSeconds = (1f - exp(-seconds / 0.06f)) * 0.06f
                out.set(particle.x + particle.vx * displacementSeconds, particle.y + particle.vy * displacementSeconds)
            } else {
                sampleCandidateMotion(particle, ageNanos, geometry, out)
            }
            return
        }
        if (particle.frozenAtCancel) {
            val seconds = (particle.bornAtNanos + ageNanos - particle.motionStartedAtNanos)
                .coerceAtLeast(0L) / 1e9f
            val displacementSeconds = (1f - exp(-seconds / 0.06f)) * 0.06f
            out.set(particle.x + particle.vx * displacementSeconds, particle.y + particle.vy * displacementSeconds)
            return
        }
        if (particle.coordinateMode == HeroParticleCoordinateMode.AnchorAttached && geometry != null) {
            geometry.writeAnchorScenePx(
                particle.anchor,
                matrix,
                out,
                ageNanos.toFloat() / particle.lifetimeNanos,
                particle.orbitPhaseTurns,
            )
            return
        }
        // bornAtNanos plus age is the absolute time. Before a cancel, motionStartedAtNanos equals
        // bornAtNanos.
        val seconds = (particle.bornAtNanos + ageNanos - particle.motionStartedAtNanos)
            .coerceAtLeast(0L) / 1e9f
        val inheritedDisplacementSeconds = inheritedEaseDisplacementSeconds(seconds)
        out.set(
            particle.x + particle.vx * seconds + particle.inheritedVx * inheritedDisplacementSeconds +
                particle.ax * 0.5f * seconds * seconds,
            particle.y + particle.vy * seconds + particle.inheritedVy * inheritedDisplacementSeconds +
                particle.ay * 0.5f * seconds * seconds,
        )
    }

    /**
     * Spec motion from the birth point x, y, timed from birth. trajectoryScale is applied wherever
     * the slot did not already bake it into velocity. A null spec stays at x, y.
     */
    private fun sampleCandidateMotion(
        particle: Particle,
        ageNanos: Long,
        geometry: HeroSceneGeometry?,
        out: MutableHeroPointPx,
    ) {
        val spec = particle.spec ?: run {
            out.set(particle.x, particle.y)
            return
        }
        val seconds = ageNanos.coerceAtLeast(0L) / 1e9f
        // Without geometry this is 0, so sway, rays and drifts collapse onto the birth point.
        val trajectoryDpx = (geometry?.ddp ?: 0f) * (geometry?.density ?: 1f)
        when (val motion = spec.motion) {
            is HeroParticleMotion.Ballistic -> {
                val inheritedDisplacementSeconds = inheritedEaseDisplacementSeconds(seconds)
                out.set(
                    particle.x + particle.vx * seconds + particle.inheritedVx * inheritedDisplacementSeconds +
                        particle.ax * 0.5f * seconds * seconds,
                    particle.y + particle.vy * seconds + particle.inheritedVy * inheritedDisplacementSeconds +
                        particle.ay * 0.5f * seconds * seconds,
                )
            }
            is HeroParticleMotion.FloatUp -> {
                // Phase in radians, with the period floored at 1 ms.
                val phase = 6.2831855f * seconds / motion.periodSeconds.coerceAtLeast(0.001f) + motion.phaseRadians
                val inheritedDisplacementSeconds = inheritedEaseDisplacementSeconds(seconds)
                // Subtracting the start sine makes the sway zero at birth.
                val sway = particle.trajectoryScale * motion.amplitudeD * trajectoryDpx *
                    (sin(phase) - sin(motion.phaseRadians))
                out.set(
                    particle.x + particle.vx * seconds + particle.inheritedVx * inheritedDisplacementSeconds + sway,
                    particle.y + particle.vy * seconds + particle.inheritedVy * inheritedDisplacementSeconds,
                )
            }
            is HeroParticleMotion.EaseOutRay -> {
                // Reaches 63% of the distance after 0.18 s and about 95% after 0.54 s.
                val progress = 1f - exp(-seconds / EaseOutTimeConstantSeconds)
                val radians = Math.toRadians(motion.angleDeg.toDouble())
                val inheritedDisplacementSeconds = inheritedEaseDisplacementSeconds(seconds)
                out.set(
                    particle.x + cos(radians).toFloat() * motion.distanceD * trajectoryDpx * particle.trajectoryScale * progress +
                        particle.inheritedVx * inheritedDisplacementSeconds,
                    particle.y + sin(radians).toFloat() * motion.distanceD * trajectoryDpx * particle.trajectoryScale * progress +
                        particle.inheritedVy * inheritedDisplacementSeconds,
                )
            }
            is HeroParticleMotion.CubicDrift -> {
                // Cubic Bezier from the birth point through the three drift control points.
                val progress = HeroMotionMath.clamp01(ageNanos.toFloat() / particle.lifetimeNanos)
                // Bernstein weights for control points 1 to 3; the start point's weight multiplies
                // a zero offset. Example: progress 0.5 gives 0.375, 0.375 and 0.125.
                val inverse = 1f - progress
                val p1 = 3f * inverse * inverse * progress
                val p2 = 3f * inverse * progress * progress
                val p3 = progress * progress * progress
                val inheritedDisplacementSeconds = inheritedEaseDisplacementSeconds(seconds)
                out.set(
                    particle.x +
                        particle.trajectoryScale * trajectoryDpx *
                        (motion.p1XD * p1 + motion.p2XD * p2 + motion.p3XD * p3) +
                        particle.inheritedVx * inheritedDisplacementSeconds,
                    particle.y +
                        trajectoryDpx * particle.trajectoryScale *
                        (motion.p1YD * p1 + motion.p2YD * p2 + motion.p3YD * p3) +
                        particle.inheritedVy * inheritedDisplacementSeconds,
                )
            }
            is HeroParticleMotion.AttachedOrbit -> {
                // Reached only without geometry, in which case the particle holds its stored
                // point.
                out.set(particle.x, particle.y)
            }
        }
    }

    /**
     * Orbit position at an age: the anchor's current point, plus scaled elliptical radii at the
     * start phase advanced by turns times an S-curve of progress, plus the spec offset and
     * preflight shift. Non-orbit specs leave out unchanged.
     */
    private fun sampleAttachedOrbit(
        spec: HeroParticleSpec,
        anchor: HeroAnchor,
        geometry: HeroSceneGeometry,
        matrix: MutableHeroBodyMatrix,
        out: MutableHeroPointPx,
        ageNanos: Long,
        lifetimeNanos: Long,
        trajectoryScale: Float,
        preflightShiftX: Float = 0f,
        preflightShiftY: Float = 0f,
    ) {
        val attached = spec.motion as? HeroParticleMotion.AttachedOrbit ?: return
        geometry.writeAnchorScenePx(anchor, matrix, out)
        // Lifetime is floored at 1 ns to avoid dividing by zero.
        val progress = HeroMotionMath.clamp01(ageNanos.toFloat() / lifetimeNanos.coerceAtLeast(1L))
        val phase = Math.toRadians(attached.phaseDeg.toDouble()).toFloat() +
            attached.turns * 6.2831855f * HeroMotionMath.sCurve(progress)
        val dpx = geometry.ddp * geometry.density
        out.x += attached.radiusXD * dpx * trajectoryScale * cos(phase)
        out.y += attached.radiusYD * dpx * trajectoryScale * sin(phase)
        out.x += spec.offsetXD * dpx + preflightShiftX
        out.y += spec.offsetYD * dpx + preflightShiftY
    }

    /**
     * Stores the drawn position and, when time has advanced, the velocity since the previous
     * sample. A repeat at the same time updates the position but keeps the old velocity.
     */
    private fun rememberSample(particle: Particle, activeNanos: Long, x: Float, y: Float) {
        if (particle.lastSampleNanos != Long.MIN_VALUE && activeNanos > particle.lastSampleNanos) {
            val seconds = (activeNanos - particle.lastSampleNanos) / 1e9f
            particle.lastVx = (x - particle.lastX) / seconds
            particle.lastVy = (y - particle.lastY) / seconds
        }
        particle.lastSampleNanos = activeNanos
        particle.lastX = x
        particle.lastY = y
    }

    /**
     * Alpha at a given time. Candidates use the peak times the candidate envelope, pulsed between
     * 82% and 100% for orbits and capped at 0.9. Legacy particles fade in over the first 15%, hold
     * to 40% and fade out over the last 60%, capped at 0.65.
     */
    private fun particleAlpha(particle: Particle, activeNanos: Long): Float {
        val progress = ((activeNanos - particle.bornAtNanos).coerceAtLeast(0L)).toFloat() /
            particle.lifetimeNanos.toFloat()
        val spec = particle.spec
        if (spec != null) {
            var alpha = particle.alphaPeak * candidateAlphaEnvelope(progress)
            val attached = spec.motion as? HeroParticleMotion.AttachedOrbit
            if (attached != null) {
                val swayPhase = particle.orbitPhaseTurns * 6.2831855f +
                    attached.turns * 6.2831855f * HeroMotionMath.sCurve(progress)
                alpha *= 0.82f + 0.18f * (0.5f * (sin(swayPhase) + 1f))
            }
            return alpha.coerceIn(0f, MaxParticleAlpha)
        }
        val envelope = when {
            progress < 0.15f -> HeroMotionMath.sCurve(progress / 0.15f)
            progress < 0.4f -> 1f
            else -> 1f - HeroMotionMath.sCurve((progress - 0.4f) / 0.6f)
        }
        return (particle.alphaPeak * envelope).coerceIn(0f, 0.65f)
    }

    /**
     * Fades in over the first 14%, holds until 40%, then fades out to 0 at the end.
     */
    private fun candidateAlphaEnvelope(progress: Float): Float {
        val t = HeroMotionMath.clamp01(progress)
        return when {
            t <= 0.14f -> HeroMotionMath.sCurve(t / 0.14f)
            t <= 0.22f -> 1f
            t <= 0.4f -> 1f
            else -> 1f - HeroMotionMath.sCurve((t - 0.4f) / 0.6f)
        }
    }

    /**
     * Drawn size factor over the life: 0.72 to 0.98 by 14%, to 1 by 22%, to 0.96 by 40%, and to
     * 0.86 at the end. Orbits also pulse between 90% and 100%. Legacy particles get 1.
     */
    private fun candidateSizeScale(particle: Particle, ageNanos: Long): Float {
        val spec = particle.spec ?: return 1f
        val progress = HeroMotionMath.clamp01(ageNanos.toFloat() / particle.lifetimeNanos)
        val sizeScale = when {
            progress <= 0.14f ->
                HeroMotionMath.smoothLerp(0.72f, 0.98f, progress / 0.14f)
            progress <= 0.22f ->
                HeroMotionMath.smoothLerp(0.98f, 1f, (progress - 0.14f) / 0.08f)
            progress <= 0.4f ->
                HeroMotionMath.smoothLerp(1f, 0.96f, (progress - 0.22f) / 0.18f)
            else -> HeroMotionMath.smoothLerp(0.96f, 0.86f, (progress - 0.4f) / 0.60f)
        }
        val attached = spec.motion as? HeroParticleMotion.AttachedOrbit ?: return sizeScale
        val swayPhase = particle.orbitPhaseTurns * 6.2831855f +
            attached.turns * 6.2831855f * HeroMotionMath.sCurve(progress)
        return sizeScale * (0.9f + 0.1f * (0.5f * (sin(swayPhase) + 1f)))
    }

    /**
     * Rotation in degrees: start angle plus constant spin, plus a sine sway with a 1.6 s period
     * when the sway amplitude is non-zero. Legacy particles get 0 here.
     */
    private fun candidateRotation(particle: Particle, ageNanos: Long): Float {
        val spec = particle.spec ?: return 0f
        val seconds = ageNanos.coerceAtLeast(0L) / 1e9f
        val sway = if (spec.rotationSwayDeg == 0f) {
            0f
        } else {
            spec.rotationSwayDeg * sin(6.2831855f * seconds / 1.6f)
        }
        return spec.initialRotationDeg + spec.angularVelocityDegPerSecond * seconds + sway
    }

    /**
     * Returns a free slot, evicting the lowest-priority live particle when the quality limit is
     * reached or no slot is free. Returns null only if no slot is free after the second eviction.
     */
    private fun acquireSlot(activeNanos: Long, preferNonGestureReplacement: Boolean): Particle? {
        if (activeCount() >= activeLimit()) {
            dropLowestPriority(activeNanos, preferNonGestureReplacement)
        }
        particles.firstOrNull { !it.active }?.let { return it }
        dropLowestPriority(activeNanos, preferNonGestureReplacement)
        return particles.firstOrNull { !it.active }
    }

    /**
     * Evicts until the overall limit holds. Then, unless the emitting score is a gesture one, it
     * evicts until the non-gesture limit holds.
     */
    private fun trimActiveLimits(activeNanos: Long, preferNonGestureReplacement: Boolean) {
        while (activeCount() > activeLimit()) {
            dropLowestPriority(activeNanos, preferNonGestureReplacement)
        }
        while (!preferNonGestureReplacement && nonGestureActiveCount() > nonGestureActiveLimit()) {
            dropLowestPriority(activeNanos, false)
        }
    }

    /**
     * Deactivates the one live particle that ranks lowest under shouldReplaceDropCandidate; with
     * none live it does nothing.
     */
    private fun dropLowestPriority(activeNanos: Long, preferNonGesture: Boolean) {
        var victim: Particle? = null
        particles.forEach { candidate ->
            if (!candidate.active) return@forEach
            val current = victim
            if (current == null ||
                shouldReplaceDropCandidate(
                    candidate = candidate,
                    selected = current,
                    activeNanos = activeNanos,
                    preferNonGesture = preferNonGesture,
                )
            ) {
                victim = candidate
            }
        }
        victim?.active = false
    }

    /**
     * True if candidate should be dropped before selected. With preferNonGesture and equal
     * priority, a non-gesture particle goes first. Otherwise lower priority goes first, then lower
     * current alpha (by more than 0.001), then the older birth. Example: a secondary gesture
     * candidate (1 + 2) ties with a primary ordinary one (3), so the ordinary one is dropped when
     * preferring non-gesture.
     */
    private fun shouldReplaceDropCandidate(
        candidate: Particle,
        selected: Particle,
        activeNanos: Long,
        preferNonGesture: Boolean,
    ): Boolean {
        val selectedPriority = priorityValue(selected)
        val candidatePriority = priorityValue(candidate)
        if (preferNonGesture && selectedPriority == candidatePriority) {
            val selectedGesture = isGestureParticle(selected)
            val candidateGesture = isGestureParticle(candidate)
            if (selectedGesture != candidateGesture) return !candidateGesture
        }
        if (candidatePriority != selectedPriority) return candidatePriority < selectedPriority

        val selectedAlpha = particleAlpha(selected, activeNanos)
        val candidateAlpha = particleAlpha(candidate, activeNanos)
        if (abs(candidateAlpha - selectedAlpha) > 0.001f) return candidateAlpha < selectedAlpha
        return candidate.birthOrder < selected.birthOrder
    }

    /**
     * Unclamped; emit stops on zero or less.
     */
    private fun requestedCount(cue: HeroParticleCue): Int = when (quality) {
        HeroQuality.Standard -> cue.standardCount
        HeroQuality.Low -> cue.lowCount
        HeroQuality.Off -> 0
    }

    /**
     * Overall live caps: 32 at Standard, 12 at Low.
     */
    private fun activeLimit(): Int = when (quality) {
        HeroQuality.Standard -> 32
        HeroQuality.Low -> 12
        HeroQuality.Off -> 0
    }

    /**
     * Caps for particles not owned by gesture behaviors: 24 at Standard, 6 at Low.
     */
    private fun nonGestureActiveLimit(): Int = when (quality) {
        HeroQuality.Standard -> StandardNonGestureActiveLimit
        HeroQuality.Low -> LowNonGestureActiveLimit
        HeroQuality.Off -> 0
    }

    private fun nonGestureActiveCount(): Int = particles.count { it.active && !isGestureParticle(it) }

    /**
     * The same three behaviors count as gesture owners here and in priorityValue.
     */
    private fun isGestureParticle(particle: Particle): Boolean =
        particle.ownerBehaviorId == BehaviorId.PlayfulAngry ||
            particle.ownerBehaviorId == BehaviorId.Dizzy ||
            particle.ownerBehaviorId == BehaviorId.InvertedFluster

    /**
     * Eviction rank, where higher is kept longer. Candidates rank 3 or 1, plus 2 for gesture
     * owners, so 1 to 5. Legacy particles rank 2 for gesture owners, 1 for a peak above 0.5 and 0
     * otherwise, so those without a gesture owner rank at or below every candidate.
     */
    private fun priorityValue(particle: Particle): Int {
        val gesture = when (particle.ownerBehaviorId) {
            BehaviorId.PlayfulAngry,
            BehaviorId.Dizzy,
            BehaviorId.InvertedFluster,
            -> 2
            else -> 0
        }
        if (particle.spec != null) {
            return particle.priority + gesture
        }
        if (gesture > 0) return 2
        return if (abs(particle.alphaPeak) > 0.5f) 1 else 0
    }

    /**
     * Legacy seeded lifetime, keyed on the index and not clamped to the presentation end.
     */
    private fun lifetimeNanos(score: HeroActiveScore, cue: HeroParticleCue, index: Int): Long {
        val unit = fxUnit(score, cue.cueId, index, SaltLifetime)
        return HeroMotionMath.lerp(cue.lifetimeMinNanos.toFloat(), cue.lifetimeMaxNanos.toFloat(), unit).toLong().coerceAtLeast(1L)
    }

    /**
     * Glint and TinyStar peak at 0.65; all other kinds at 0.45.
     */
    private fun alphaPeak(kind: HeroParticleKind): Float = when (kind) {
        HeroParticleKind.Glint,
        HeroParticleKind.TinyStar,
        -> 0.65f
        else -> 0.45f
    }

    private fun initialDepth(cue: HeroParticleCue, index: Int): HeroParticleDepth =
        if (cue.coordinateMode == HeroParticleCoordinateMode.AnchorAttached && index % 2 == 0) {
            HeroParticleDepth.Back
        } else {
            cue.depth
        }

    /**
     * For CuriousTilt and ShyGlow, CrownLeft and CrownRight follow the body's rotation sign:
     * positive picks right, negative picks left and zero keeps the raw anchor. All other cases
     * keep the anchor unchanged.
     */
    private fun resolvedAnchor(
        rawAnchor: HeroAnchor,
        behaviorId: BehaviorId,
        cueRotationDegrees: Float,
    ): HeroAnchor = when (rawAnchor) {
        HeroAnchor.CrownLeft,
        HeroAnchor.CrownRight,
        -> {
            val isCrownMotion = behaviorId == BehaviorId.CuriousTilt || behaviorId == BehaviorId.ShyGlow
            if (!isCrownMotion) rawAnchor
            else {
                when {
                    cueRotationDegrees > 0f -> HeroAnchor.CrownRight
                    cueRotationDegrees < 0f -> HeroAnchor.CrownLeft
                    else -> rawAnchor
                }
            }
        }
        else -> rawAnchor
    }

    /**
     * Pushes cheek particles 8 dp outward; other anchors are untouched.
     */
    private fun offsetCheekParticle(point: MutableHeroPointPx, anchor: HeroAnchor, density: Float) {
        val direction = when (anchor) {
            HeroAnchor.CheekOutsideLeft -> -1f
            HeroAnchor.CheekOutsideRight -> 1f
            else -> return
        }
        point.x += direction * CheekParticleOutsetDp * density
    }

    /**
     * Spreads world-mode crown particles in a fan above the anchor. Example: three Crown particles
     * get phases 0, 1/3 and 2/3, so x offsets of -30, -10 and +10 dp and an 18 dp lift. Side
     * crowns move 14 dp outward, fan over 18 dp, and lift 18 dp at the edges up to 24 dp in the
     * middle.
     */
    private fun offsetCrownParticle(
        point: MutableHeroPointPx,
        anchor: HeroAnchor,
        coordinateMode: HeroParticleCoordinateMode,
        index: Int,
        requestedCount: Int,
        density: Float,
    ) {
        if (coordinateMode != HeroParticleCoordinateMode.WorldAfterEmission) return
        val phase = phaseFor(index, requestedCount)
        when (anchor) {
            HeroAnchor.CrownLeft -> {
                point.x -= CrownSideOutsetDp * density
                val local = phase - 0.5f
                point.x += local * CrownSideFanWidthDp * density
                point.y -= (CrownLiftDp + CrownSideFanLiftDp * (1f - abs(local) * 2f)) * density
            }
            HeroAnchor.CrownRight -> {
                point.x += CrownSideOutsetDp * density
                val local = phase - 0.5f
                point.x += local * CrownSideFanWidthDp * density
                point.y -= (CrownLiftDp + CrownSideFanLiftDp * (1f - abs(local) * 2f)) * density
            }
            HeroAnchor.Crown -> {
                val local = phase - 0.5f
                point.x += local * CrownFanWidthDp * density
                point.y -= CrownLiftDp * density
            }
            else -> Unit
        }
    }

    /**
     * Attached particles are Back while the sine of their orbit angle is negative and Front
     * otherwise; legacy orbits use 0.65 turns. Other particles keep their stored depth.
     */
    private fun particleDepth(particle: Particle, ageNanos: Long): HeroParticleDepth {
        if (particle.coordinateMode != HeroParticleCoordinateMode.AnchorAttached) return particle.depth
        val progress = ageNanos.toFloat() / particle.lifetimeNanos.toFloat()
        val attached = (particle.spec?.motion as? HeroParticleMotion.AttachedOrbit)
        val turns = attached?.turns ?: LegacyOrbitTurns
        val phase = particle.orbitPhaseTurns + turns * HeroMotionMath.sCurve(progress)
        return if (sin(phase * 6.2831855f) < 0f) HeroParticleDepth.Back else HeroParticleDepth.Front
    }

    /**
     * Starts a new budget when the time differs from the last one.
     */
    private fun resetFrameBirthBudget(activeNanos: Long) {
        if (birthBudgetFrameNanos != activeNanos) {
            birthBudgetFrameNanos = activeNanos
            birthsThisFrame = 0
        }
    }

    /**
     * Seeded unit for legacy particles, keyed on the master seed, instance, cue, index and salt.
     */
    private fun fxUnit(score: HeroActiveScore, cueId: Long, index: Int, salt: Long): Float {
        val seed = config.masterSeed xor rotateForSeed(score.instanceId, 17)
        return HeroRandom.unitFromSeed(
            HeroRandom.mix(
                seed xor
                    rotateForSeed(cueId, 31) xor
                    rotateForSeed(index.toLong(), 7) xor
                    salt,
            ),
        )
    }

    /**
     * Seeded unit for candidates. It also mixes in the behavior key and uses different rotations,
     * so it differs from fxUnit for the same ids.
     */
    private fun fxCandidateUnit(
        score: HeroActiveScore,
        cueId: Long,
        candidateId: Int,
        salt: Long,
    ): Float {
        val behaviorKey = (score.score.fxSpec?.stableId ?: score.score.id.ordinal).toLong()
        val seed = config.masterSeed xor rotateForSeed(score.instanceId, 17)
        val mixed = rotateForSeed(behaviorKey, 29) xor seed
        return HeroRandom.unitFromSeed(
            HeroRandom.mix(
                mixed xor
                    rotateForSeed(cueId, 41) xor
                    rotateForSeed(candidateId.toLong(), 7) xor
                    salt,
            ),
        )
    }

    /**
     * Maps a unit u to 0.016u - 0.008, so u from 0 to 1 spans -0.008 to 0.008 D.
     */
    private fun candidateJitterD(
        score: HeroActiveScore,
        cueId: Long,
        candidateId: Int,
        salt: Long,
    ): Float = fxCandidateUnit(score, cueId, candidateId, salt) * 0.016f - 0.008f

    /**
     * Rotating each field by its own distance before the xor keeps equal values in two fields from
     * simply cancelling out.
     */
    private fun rotateForSeed(value: Long, distance: Int): Long =
        java.lang.Long.rotateLeft(value, distance)

    /**
     * Shift in D per attempt: outward first, then the opposite way. Attempts beyond 5 all use
     * -0.34.
     */
    private fun candidateSideShiftD(attempt: Int): Float = when (attempt) {
        0 -> 0.10f
        1 -> 0.18f
        2 -> 0.26f
        3 -> -0.10f
        4 -> -0.18f
        5 -> -0.26f
        else -> -0.34f
    }

    /**
     * The fraction index/count, in turns; 0 for a single particle.
     */
    private fun phaseFor(index: Int, count: Int): Float =
        if (count <= 1) 0f else index.toFloat() / count.toFloat()

    /**
     * Pooled particle state for both paths. x and y are the motion origin, not the drawn point;
     * after a cancel they become the freeze point.
     */
    private class Particle {
        var active: Boolean = false
        var cueId: Long = 0L
        var birthOrder: Long = 0L
        var ownerBehaviorId: BehaviorId? = null
        var kind: HeroParticleKind = HeroParticleKind.Mote
        var coordinateMode: HeroParticleCoordinateMode = HeroParticleCoordinateMode.WorldAfterEmission
        var depth: HeroParticleDepth = HeroParticleDepth.Front
        var anchor: HeroAnchor = HeroAnchor.Crown
        var orbitPhaseTurns: Float = 0f
        // bornAtNanos fixes age and lifetime progress. motionStartedAtNanos is where legacy and
        // frozen motion time counts from, and cancel moves it to the cancel time.
        var bornAtNanos: Long = 0L
        var motionStartedAtNanos: Long = 0L
        var lifetimeNanos: Long = 1L
        var x: Float = 0f
        var y: Float = 0f
        var vx: Float = 0f
        var vy: Float = 0f
        var ax: Float = 0f
        var ay: Float = 0f
        var inheritedVx: Float = 0f
        var inheritedVy: Float = 0f
        var alphaPeak: Float = 0.45f
        var cancelStartedAt: Long = -1L
        var cancelStartAlpha: Float = 0f
        // Last drawn sample; Long.MIN_VALUE means none.
        var lastSampleNanos: Long = Long.MIN_VALUE
        var lastX: Float = 0f
        var lastY: Float = 0f
        var lastVx: Float = 0f
        var lastVy: Float = 0f
        // Null for legacy particles.
        var spec: HeroParticleSpec? = null
        var candidateId: Int = 0
        var instanceId: Long = 0L
        var sizeRatio: Float = 0f
        var sizeMinDp: Float = 0f
        var sizeMaxDp: Float = 0f
        var sizeMultiplier: Float = 1f
        var colorArgb: Int = -12196
        var edgeWidthPx: Float = 0f
        var lineWidthPx: Float = 0f
        var glowEnabled: Boolean = false
        var frozenAtCancel: Boolean = false
        var lowEligible: Boolean = false
        // Preflight outcome: trajectory and size reductions and the sideways shift.
        var trajectoryScale: Float = 1f
        var sizeSafetyScale: Float = 1f
        var preflightShiftX: Float = 0f
        var preflightShiftY: Float = 0f
        var priority: Int = 0
    }

    /**
     * Holds the chosen trajectory scale, size scale and shift of the latest passing preflight.
     */
    private class CandidatePreflight {
        var trajectoryScale: Float = 1f
        var sizeScale: Float = 1f
        var shiftX: Float = 0f
        var shiftY: Float = 0f
    }

    /**
     * Displacement box in pixels, relative to the motion origin.
     */
    private class CandidateBounds {
        var minX: Float = 0f
        var maxX: Float = 0f
        var minY: Float = 0f
        var maxY: Float = 0f
    }

    /**
     * The salts keep the lifetime, speed and two jitter streams independent for the same ids.
     */
    private companion object {
        const val SaltLifetime = -7046029254386353131L
        const val SaltSpeed = 5700357409661599762L
        const val SaltJitterX = 2424327352209456153L
        const val SaltJitterY = -2101907747070337809L
        const val LegacyOrbitRadiusXDp = 18f
        const val LegacyOrbitRadiusYDp = 5f
        const val LegacyOrbitTurns = 0.65f
        const val CheekParticleOutsetDp = 8f
        const val CrownFanWidthDp = 60f
        const val CrownLiftDp = 18f
        const val CrownSideOutsetDp = 14f
        const val CrownSideFanWidthDp = 18f
        const val CrownSideFanLiftDp = 6f
        const val SoftGlowStrokeMultiplier = 2.2f
        const val AttachedGestureEnvelopeD = 0.14f
        const val AttachedOrdinaryEnvelopeD = 0.06f
        /**
         * Share of anchor velocity inherited by particles, and the 60 Hz interval used to sample
         * it.
         */
        const val AnchorVelocityContribution = 0.35f
        const val AnchorVelocitySampleNanos = 16_666_667L
        /**
         * Time constant of the eased inherited drift.
         */
        const val InheritedEaseTimeConstantSeconds = 0.12f
        const val InheritedEaseDistanceSeconds = 0.12f
        /**
         * Cap on inherited speed for candidates, in D per second.
         */
        const val InheritedVelocityCapDPerSecond = 0.12f
        /**
         * Reduced scales a primary candidate may fall back to, and the number of sideways shift
         * attempts.
         */
        const val MinimumPrimarySizeScale = 0.85f
        const val MinimumTrajectoryScale = 0.65f
        const val CandidateSideShiftAttempts = 7
        const val EaseOutTimeConstantSeconds = 0.18f
        /**
         * Non-gesture limits and base priorities.
         */
        const val StandardNonGestureActiveLimit = 24
        const val LowNonGestureActiveLimit = 6
        const val PrimaryParticlePriority = 3
        const val SecondaryParticlePriority = 1
        const val PrimaryOutwardShiftD = 0.1f
        const val WiderSideTiePx = 0.5f
        /**
         * A square rotated by any angle fits in a box at most √2 times its side.
         */
        const val RotatedAabbFactor = 1.414214f
        /**
         * Cancel fade duration, the shortest candidate lifetime worth starting, and the alpha cap
         * for candidates.
         */
        const val CancelFadeNanos = 120_000_000L
        const val MinimumEffectiveLifetimeNanos = 180_000_000L
        const val MaxParticleAlpha = 0.9f
    }
}
