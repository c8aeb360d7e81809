/*
 * Animates short stroke accents around the hero figure from cue specs and writes them each frame
 * as HeroAccentFrame polylines. start fills a pool of slots, then sample, called per frame with
 * the scene geometry and body transform, times each slot from its birth, builds its geometry once
 * with a lifetime safety preflight that may shrink it through safetyScale, re-anchors attached
 * kinds to the moving body, and copies only frames that pass the viewport, protected-rectangle and
 * face checks into the output. cancel freezes the current shape and fades it out, and a geometry
 * epoch stamped at arm time lets sample drop slots built for older geometry. The body matrix, face
 * bounds and freezeFrame are scratch state reused across these calls.
 */
package com.pelvania.mobile.home.hero

import com.pelvania.mobile.home.hero.HeroMotionMath.sCurve
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Falls back for NaN, infinities, zero and negatives, so a body scale of 0f or NaN becomes 1f and
 * the later divisions by that scale stay finite.
 */
internal fun Float.finitePositiveOr(fallback: Float): Float =
    if (this.isFinite() && this > 0f) this else fallback

class HeroAccentTrack {
    /**
     * Per-cue state for one pooled accent: timing, the cached anchor and body pose, and, for comet
     * and frozen shapes, the absolute points that copyFrame reads back.
     */
    private class Slot {
        var active = false
        var instanceId = 0L
        var spec: HeroAccentCueSpec? = null
        var startedAtNanos = 0L
        /**
         * Long.MAX_VALUE means the owning action has no end; otherwise birthAt trims the lifetime
         * so the accent ends by this time.
         */
        var actionEndNanos = Long.MAX_VALUE
        /**
         * Long.MIN_VALUE marks that setEffectiveBirth has given no override.
         */
        var birthOverrideNanos = Long.MIN_VALUE
        /**
         * Cache filled by birthAt; Long.MIN_VALUE means the birth is not resolved yet.
         */
        var actualBirthNanos = Long.MIN_VALUE
        /**
         * Starts as the spec lifetime and may be shortened at each birth resolution to end before
         * actionEndNanos.
         */
        var effectiveLifetimeNanos = 0L
        /**
         * Multiplies the comet table's x offsets, so -1f mirrors the comet horizontally about its
         * anchor.
         */
        var cometSide = 1f
        var geometryEpoch = 0L
        /**
         * Attached accents follow the body on each sample; comet and ripple clear this at init so
         * they stay where they were born.
         */
        var attached = true
        var geometryInitialized = false
        /**
         * Set by cancel once the live shape has been copied into the point arrays; copyFrame then
         * replays those points instead of regenerating them.
         */
        var geometryFrozen = false
        /**
         * Set when no safetyScale step passed the lifetime preflight; sample then drops the slot.
         */
        var preflightRejected = false
        /**
         * Multiplies each shape's growth or size terms; the preflight lowers it in steps from 1f.
         */
        var safetyScale = 1f
        var cancelled = false
        var cancelStartedAtNanos = 0L
        /**
         * Alpha at the moment of cancel; the fade scales down from this value.
         */
        var cancelStartAlpha = 0f
        var cancelDurationNanos = CancelFadeNanos

        /**
         * Anchor position in shell coordinates, resolved once per arm and moved through the
         * current body matrix by writeAnchor.
         */
        var anchorLocalX = 0f
        var anchorLocalY = 0f
        var anchorCached = false
        var centerX = 0f
        var centerY = 0f
        var widthPx = 0f
        var heightPx = 0f
        /**
         * Body pose recorded by writeAnchor, used to rotate and scale attached points and to undo
         * that transform in the preflight.
         */
        var bodyScaleX = 1f
        var bodyScaleY = 1f
        var bodyRotationRadians = 0f
        var radiusXPx = 0f
        var radiusYPx = 0f
        var rotationDegrees = 0f
        var pointCount = 0
        var segmentCount = 0
        var headPoint = 0
        var tailPoint = 0

        /**
         * Same capacities as HeroAccentFrame (24 points, 8 segments), so copies between slot and
         * frame index one to one.
         */
        val pointsX = FloatArray(MaxPointCount)
        val pointsY = FloatArray(MaxPointCount)
        val pointDepth = IntArray(MaxPointCount)
        val segmentStarts = IntArray(8)
        val segmentEnds = IntArray(8)
        val segmentDepth = IntArray(8)

        fun clear() {
            active = false
            instanceId = 0L
            spec = null
            startedAtNanos = 0L
            actionEndNanos = Long.MAX_VALUE
            birthOverrideNanos = Long.MIN_VALUE
            actualBirthNanos = Long.MIN_VALUE
            effectiveLifetimeNanos = 0L
            cometSide = 1f
            geometryEpoch = 0L
            attached = true
            geometryInitialized = false
            geometryFrozen = false
            preflightRejected = false
            safetyScale = 1f
            cancelled = false
            cancelStartedAtNanos = 0L
            cancelStartAlpha = 0f
            cancelDurationNanos = CancelFadeNanos
            anchorLocalX = 0f
            anchorLocalY = 0f
            anchorCached = false
            centerX = 0f
            centerY = 0f
            widthPx = 0f
            heightPx = 0f
            bodyScaleX = 1f
            bodyScaleY = 1f
            bodyRotationRadians = 0f
            radiusXPx = 0f
            radiusYPx = 0f
            rotationDegrees = 0f
            pointCount = 0
            segmentCount = 0
            headPoint = 0
            tailPoint = 0
        }
    }

    /**
     * Fixed pool; arming and clearing reuse these objects instead of allocating new ones.
     */
    private val slots = Array(PoolCapacity) { Slot() }
    private val bodyMatrix = MutableHeroBodyMatrix()
    private val currentFaceBounds = MutableHeroBoundsPx()
    /**
     * Scratch frame shared by cancel and the lifetime preflight; its contents are valid only until
     * the next of those calls.
     */
    private val freezeFrame = HeroAccentFrame()

    /**
     * Unit-size comet curve at equal arc-length spacing, filled once in init.
     */
    private val cometUnitX = FloatArray(EqualArcPointCount)
    private val cometUnitY = FloatArray(EqualArcPointCount)
    private val heartUnitX = FloatArray(16)
    private val heartUnitY = FloatArray(16)
    /**
     * Parallel per-ray tables for writeCrownRays: horizontal offset and top offset as fractions of
     * the smaller core side, and tilt in degrees.
     */
    private val crownOffsets = floatArrayOf(-0.3f, -0.15f, 0f, 0.15f, 0.3f)
    private val crownTopOffsets = floatArrayOf(-0.06f, -0.08f, -0.1f, -0.08f, -0.06f)
    private val crownAngles = floatArrayOf(-30f, -15f, 0f, 15f, 30f)

    /**
     * 0 means no instance; sample emits only slots armed for this id.
     */
    private var activeInstanceId = 0L
    private var quality: HeroQuality = HeroQuality.Standard
    /**
     * Stamped into slots at arm time; sample drops any slot whose nonzero stamp differs from the
     * epoch it is given.
     */
    private var geometryEpoch = 0L

    /**
     * Both unit tables depend on nothing else and are built once per track.
     */
    init {
        buildEqualArcCometTable()
        buildHeartTable()
    }

    /**
     * Clears every slot, including those of other instances, then arms slot 0 for the single spec;
     * an id of 0, Off quality, or Low quality with a spec not enabled for Low leaves the track
     * empty.
     */
    fun start(
        instanceId: Long,
        startedAtNanos: Long,
        spec: HeroAccentCueSpec,
        actionEndNanos: Long = Long.MAX_VALUE,
        quality: HeroQuality = HeroQuality.Standard
    ) {
        clear()
        if (instanceId == 0L || quality == HeroQuality.Off) return
        if (quality == HeroQuality.Low && !spec.lowEnabled) return
        activeInstanceId = instanceId
        this.quality = quality
        arm(slots[0], instanceId, startedAtNanos, spec, actionEndNanos)
    }

    /**
     * In Low quality only the highest-priority Low-enabled spec is armed, the earliest winning a
     * tie because the comparison is strict; otherwise specs are armed in array order into up to
     * four slots. Example: priorities 3, 5, 5, all Low-enabled, arm index 1.
     */
    fun start(
        instanceId: Long,
        startedAtNanos: Long,
        specs: Array<HeroAccentCueSpec>,
        specCount: Int,
        actionEndNanos: Long,
        quality: HeroQuality
    ) {
        clear()
        if (instanceId == 0L || quality == HeroQuality.Off) return
        activeInstanceId = instanceId
        this.quality = quality
        // Guards against a negative specCount or one larger than the array.
        val count = minOf(specCount.coerceAtLeast(0), specs.size)
        val maxActive = if (quality == HeroQuality.Low) LowActiveLimit else StandardActiveLimit
        if (quality == HeroQuality.Low) {
            var winner = -1
            var winnerPriority = Int.MIN_VALUE
            var specIndex = 0
            while (specIndex < count) {
                val spec = specs[specIndex]
                if (spec.lowEnabled && spec.priority > winnerPriority) {
                    winnerPriority = spec.priority
                    winner = specIndex
                }
                specIndex++
            }
            if (winner >= 0) arm(slots[0], instanceId, startedAtNanos, specs[winner], actionEndNanos)
            return
        }
        var slotIndex = 0
        var specIndex = 0
        while (specIndex < count && slotIndex < maxActive) {
            val spec = specs[specIndex]
            // Past the Off and Low returns quality is Standard, so this holds for every spec.
            if (spec.lowEnabled || quality == HeroQuality.Standard) {
                arm(slots[slotIndex], instanceId, startedAtNanos, spec, actionEndNanos)
                slotIndex++
            }
            specIndex++
        }
    }

    /**
     * Moves a cue's birth to no earlier than its nominal time, then drops the cached birth and
     * geometry so the next sample rebuilds the shape and reruns the preflight at the new time.
     */
    fun setEffectiveBirth(instanceId: Long, cueId: Long, birthActiveNanos: Long) {
        if (instanceId == 0L) return
        var index = 0
        while (index < slots.size) {
            val slot = slots[index]
            if (
                slot.active && slot.instanceId == instanceId &&
                slot.spec?.cueId == cueId
            ) {
                slot.birthOverrideNanos = birthActiveNanos
                slot.actualBirthNanos = Long.MIN_VALUE
                slot.geometryInitialized = false
            }
            index++
        }
    }

    /**
     * Going to Off clears all slots. Standard to Low keeps just the active Low-enabled slot with
     * the highest priority and clears the rest, or clears all if none qualifies; other changes
     * keep every slot and only switch the alpha peak and active limit used from the next sample.
     */
    fun updateQuality(nextQuality: HeroQuality) {
        if (quality == nextQuality) return
        if (nextQuality == HeroQuality.Off) {
            clear()
            quality = HeroQuality.Off
            return
        }
        if (quality == HeroQuality.Standard && nextQuality == HeroQuality.Low) {
            var keep = -1
            var keepPriority = Int.MIN_VALUE
            var index = 0
            while (index < slots.size) {
                val slot = slots[index]
                val spec = slot.spec
                if (slot.active && spec != null && spec.lowEnabled && spec.priority > keepPriority) {
                    keepPriority = spec.priority
                    keep = index
                }
                index++
            }
            index = 0
            while (index < slots.size) {
                if (index != keep) slots[index].clear()
                index++
            }
        }
        quality = nextQuality
    }

    /**
     * Starts a fade-out for each live, uncancelled slot of the instance. A slot with built
     * geometry is first re-anchored when geometry and body are both given, and its current shape
     * is captured so the fade replays exactly that shape.
     */
    fun cancel(
        instanceId: Long,
        activeNanos: Long,
        geometry: HeroSceneGeometry? = null,
        body: MutableHeroBodyTransform? = null
    ) {
        if (instanceId == 0L) return
        var index = 0
        while (index < slots.size) {
            val slot = slots[index]
            if (slot.active && slot.instanceId == instanceId && !slot.cancelled) {
                if (slot.geometryInitialized) {
                    if (geometry != null && body != null && slot.attached) {
                        sampleGeometry(slot, activeNanos, geometry, body)
                    }
                    freezeFrame.clear()
                    // Runs before cancelled is set, so this writes the live, body-transformed
                    // shape rather than replaying stored points.
                    copyFrame(slot, freezeFrame, activeNanos, geometryEpoch)
                    slot.pointCount = freezeFrame.pointCount
                    slot.segmentCount = freezeFrame.segmentCount
                    slot.headPoint = freezeFrame.headPoint
                    slot.tailPoint = freezeFrame.tailPoint
                    var pointIndex = 0
                    while (pointIndex < freezeFrame.pointCount) {
                        slot.pointsX[pointIndex] = freezeFrame.pointsX[pointIndex]
                        slot.pointsY[pointIndex] = freezeFrame.pointsY[pointIndex]
                        slot.pointDepth[pointIndex] = freezeFrame.pointDepth[pointIndex]
                        pointIndex++
                    }
                    var segmentIndex = 0
                    while (segmentIndex < freezeFrame.segmentCount) {
                        slot.segmentStarts[segmentIndex] = freezeFrame.segmentStarts[segmentIndex]
                        slot.segmentEnds[segmentIndex] = freezeFrame.segmentEnds[segmentIndex]
                        slot.segmentDepth[segmentIndex] = freezeFrame.segmentDepth[segmentIndex]
                        segmentIndex++
                    }
                    slot.geometryFrozen = true
                }
                val current = alphaAt(slot, activeNanos)
                // Accents that are already invisible are removed at once rather than faded.
                if (current <= 0.001f) {
                    slot.clear()
                } else {
                    slot.cancelled = true
                    // Detaching stops sampleGeometry from moving the frozen shape.
                    slot.attached = false
                    slot.cancelStartedAtNanos = activeNanos
                    slot.cancelStartAlpha = current
                    slot.cancelDurationNanos = cancellationDuration(slot, activeNanos)
                }
            }
            index++
        }
    }

    /**
     * Clears only that instance's slots and forgets it as the active instance if it was the one.
     */
    fun clear(instanceId: Long) {
        if (instanceId == 0L) return
        var index = 0
        while (index < slots.size) {
            if (slots[index].active && slots[index].instanceId == instanceId) {
                slots[index].clear()
            }
            index++
        }
        if (activeInstanceId == instanceId) activeInstanceId = 0L
    }

    fun clear() {
        var index = 0
        while (index < slots.size) {
            slots[index].clear()
            index++
        }
        activeInstanceId = 0L
    }

    /**
     * Bumps the epoch by default so slots armed later carry the new stamp; every current slot is
     * cleared anyway.
     */
    fun clearGeometry(newGeometryEpoch: Long = geometryEpoch + 1L) {
        geometryEpoch = newGeometryEpoch
        clear()
    }

    /**
     * Walks the pool in order and fills out.accents until the quality's active limit is reached,
     * removing slots that are stale, expired, done fading or rejected by the preflight. A slot is
     * emitted only when its frame passes safeFrame; otherwise the output index is not advanced,
     * the next slot overwrites that frame, and the rejected slot stays alive to be tried again
     * next sample.
     */
    fun sample(
        activeNanos: Long,
        geometry: HeroSceneGeometry?,
        body: MutableHeroBodyTransform,
        out: MutableHeroAccentOutput,
        geometryEpoch: Long = this.geometryEpoch
    ) {
        out.clear()
        if (activeInstanceId == 0L || quality == HeroQuality.Off || geometry == null) return
        // Face exclusion bounds for this body pose; safeBounds uses them for Front-depth checks
        // during this call, the preflight included.
        geometry.writeBodyMatrix(body, bodyMatrix)
        geometry.writeFaceExclusionScenePx(bodyMatrix, currentFaceBounds)
        val maxActive = if (quality == HeroQuality.Low) LowActiveLimit else StandardActiveLimit
        var outIndex = 0
        var slotIndex = 0
        while (slotIndex < slots.size && outIndex < maxActive) {
            val slot = slots[slotIndex]
            if (slot.active && slot.instanceId == activeInstanceId) {
                // A slot stamped with another epoch was built for different geometry.
                if (slot.geometryEpoch != 0L && slot.geometryEpoch != geometryEpoch) {
                    slot.clear()
                    slotIndex++
                    continue
                }
                val birth = birthAt(slot)
                // birthAt may shorten effectiveLifetimeNanos to fit actionEndNanos, so it runs
                // before this and before the lifetime test below.
                val deathAt = minOf(slot.effectiveLifetimeNanos + birth, slot.actionEndNanos)
                // Not yet born: kept but not drawn. Cancelled slots skip this so their fade still
                // shows.
                if (!slot.cancelled && activeNanos < birth) {
                    slotIndex++
                    continue
                }
                // Lifetimes under 180 ms are dropped, and so is any uncancelled slot past its end.
                if (
                    !slot.cancelled &&
                    (slot.effectiveLifetimeNanos < 180_000_000L || activeNanos >= deathAt)
                ) {
                    slot.clear()
                    slotIndex++
                    continue
                }
                // The cancel fade has run its full duration.
                if (slot.cancelled && activeNanos - slot.cancelStartedAtNanos >= slot.cancelDurationNanos) {
                    slot.clear()
                    slotIndex++
                    continue
                }
                // The first visible sample builds the geometry at the birth time; later ones only
                // re-anchor attached, uncancelled accents.
                if (!slot.geometryInitialized) initializeGeometry(slot, birth, geometry, body)
                else if (slot.attached && !slot.cancelled) sampleGeometry(slot, activeNanos, geometry, body)
                if (slot.geometryInitialized && !slot.preflightRejected) {
                    val frame = out.accents[outIndex]
                    copyFrame(slot, frame, activeNanos, geometryEpoch)
                    if (safeFrame(frame, geometry)) outIndex++
                } else if (slot.preflightRejected) {
                    slot.clear()
                }
            }
            slotIndex++
        }
        out.count = outIndex
    }

    /**
     * Resets a slot for a new cue; the shape itself is left for initializeGeometry on the first
     * sample after birth.
     */
    private fun arm(
        slot: Slot,
        instanceId: Long,
        startedAtNanos: Long,
        spec: HeroAccentCueSpec,
        actionEndNanos: Long
    ) {
        slot.active = true
        slot.instanceId = instanceId
        slot.spec = spec
        slot.startedAtNanos = startedAtNanos
        slot.actionEndNanos = actionEndNanos
        slot.birthOverrideNanos = Long.MIN_VALUE
        slot.actualBirthNanos = Long.MIN_VALUE
        slot.effectiveLifetimeNanos = spec.lifetimeNanos.coerceAtLeast(0L)
        slot.geometryEpoch = geometryEpoch
        slot.attached = spec.attached
        // True unless the anchor is one of the listed left-side anchors.
        val followRight = spec.anchor != HeroAnchor.LeftUpper &&
            spec.anchor != HeroAnchor.LeftMiddle &&
            spec.anchor != HeroAnchor.LeftLower &&
            spec.anchor != HeroAnchor.TopLeft &&
            spec.anchor != HeroAnchor.EyeLeft &&
            spec.anchor != HeroAnchor.CrownLeft &&
            spec.anchor != HeroAnchor.CheekOutsideLeft
        // A positive side forces right (1f), a negative side forces left (-1f), and side 0 follows
        // the anchor: for example side 0 with EyeLeft gives -1f.
        slot.cometSide = if (spec.side >= 0 && (spec.side > 0 || followRight)) 1f else -1f
        slot.geometryInitialized = false
        slot.geometryFrozen = false
        slot.preflightRejected = false
        slot.safetyScale = 1f
        slot.anchorCached = false
        slot.cancelled = false
        slot.cancelDurationNanos = CancelFadeNanos
    }

    /**
     * Resolves and caches the birth time and, on the first call after each reset, trims the
     * lifetime to end by actionEndNanos. Example: start 1_000, atNanos 500 and override 2_000 give
     * nominal 1_500 and birth 2_000; with actionEnd 2_500 and lifetime 1_000 the lifetime becomes
     * min(1_000, 500) = 500.
     */
    private fun birthAt(slot: Slot): Long {
        if (slot.actualBirthNanos != Long.MIN_VALUE) return slot.actualBirthNanos
        val nominal = slot.startedAtNanos + (slot.spec?.atNanos ?: 0L)
        val actual = if (slot.birthOverrideNanos == Long.MIN_VALUE) {
            nominal
        } else {
            maxOf(nominal, slot.birthOverrideNanos)
        }
        slot.actualBirthNanos = actual
        slot.effectiveLifetimeNanos = if (slot.actionEndNanos == Long.MAX_VALUE) {
            slot.effectiveLifetimeNanos
        } else {
            minOf(slot.effectiveLifetimeNanos, (slot.actionEndNanos - actual).coerceAtLeast(0L))
        }
        return actual
    }

    /**
     * Sizes the slot from the visual core rectangle and places it at its anchor. CometArc bakes
     * its absolute points now from the unit table, scaled by the smaller core side and mirrored by
     * cometSide; comet and ripple are detached so they stay put, OrbitArc anchors to OrbitCenter,
     * and HeartOutline gets its one 16-point segment here. The lifetime preflight then picks
     * safetyScale or rejects the slot.
     */
    private fun initializeGeometry(
        slot: Slot,
        birth: Long,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform
    ) {
        val spec = slot.spec ?: return
        // Marked before the preflight so a rejected slot is not rebuilt on the next sample; sample
        // clears it instead.
        slot.geometryInitialized = true
        slot.actualBirthNanos = birth
        val width = geometry.visualCoreRectPx.width
        val height = geometry.visualCoreRectPx.height
        val base = min(width, height)
        slot.widthPx = width
        slot.heightPx = height
        when (spec.kind) {
            HeroAccentKind.CometArc -> {
                writeAnchor(slot, geometry, body, spec.anchor, includeBody = false)
                slot.attached = false
                var index = 0
                while (index < EqualArcPointCount) {
                    slot.pointsX[index] = slot.centerX + cometUnitX[index] * base * slot.cometSide
                    slot.pointsY[index] = slot.centerY + cometUnitY[index] * base
                    index++
                }
                slot.pointCount = EqualArcPointCount
                slot.segmentCount = 1
                slot.segmentStarts[0] = 0
                slot.segmentEnds[0] = EqualArcPointCount
                slot.segmentDepth[0] = spec.depth.ordinal
            }
            HeroAccentKind.BreathRipple -> {
                writeAnchor(slot, geometry, body, spec.anchor, includeBody = false)
                slot.attached = false
            }
            else -> {
                val anchor =
                    if (spec.kind == HeroAccentKind.OrbitArc) HeroAnchor.OrbitCenter else spec.anchor
                writeAnchor(slot, geometry, body, anchor, slot.attached)
            }
        }
        if (spec.kind == HeroAccentKind.HeartOutline) {
            slot.pointCount = heartUnitX.size
            slot.segmentCount = 1
            slot.segmentStarts[0] = 0
            slot.segmentEnds[0] = slot.pointCount
            slot.segmentDepth[0] = spec.depth.ordinal
        }
        if (!resolveLifetimePreflight(slot, geometry, body)) slot.preflightRejected = true
    }

    /**
     * Re-anchors attached kinds to the current body on each frame; CometArc and BreathRipple never
     * move after birth.
     */
    private fun sampleGeometry(
        slot: Slot,
        activeNanos: Long,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform
    ) {
        val spec = slot.spec ?: return
        if (!slot.attached) return
        when (spec.kind) {
            HeroAccentKind.OrbitArc,
            HeroAccentKind.SmileArc,
            HeroAccentKind.ShockRing,
            HeroAccentKind.CrownRays,
            HeroAccentKind.HeartOutline,
            HeroAccentKind.ShyBrackets,
            HeroAccentKind.HuffArcs,
            HeroAccentKind.FlusterBrackets -> {
                val anchor =
                    if (spec.kind == HeroAccentKind.OrbitArc) HeroAnchor.OrbitCenter else spec.anchor
                writeAnchor(slot, geometry, body, anchor, includeBody = true)
            }
            HeroAccentKind.CometArc,
            HeroAccentKind.BreathRipple -> Unit
        }
    }

    /**
     * Tries each scale in order and keeps the first that passes at all four sample times. For the
     * strict kinds the last step removes only growth: SmileArc at scale 0 keeps a horizontal
     * radius of 0.54 of the core width. If no step fits, safetyScale goes back to 1f and the slot
     * is rejected.
     */
    private fun resolveLifetimePreflight(
        slot: Slot,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform
    ): Boolean {
        val kind = slot.spec?.kind
        val strictFullSpan =
            kind == HeroAccentKind.SmileArc ||
                kind == HeroAccentKind.HeartOutline ||
                kind == HeroAccentKind.ShockRing
        // Shrink the accent step by step until it stays safe for its whole lifetime.
        val scales = when {
            strictFullSpan -> floatArrayOf(1f, 0.85f, 0.5f, 0f)
            kind == HeroAccentKind.CrownRays -> floatArrayOf(1f, 0.85f, 0.65f, 0.5f)
            else -> floatArrayOf(1f, 0.85f)
        }
        scales.forEach { scale ->
            slot.safetyScale = scale
            if (lifetimeCandidateFits(slot, geometry, body)) return true
        }
        slot.safetyScale = 1f
        return false
    }

    /**
     * Checks the shape at 0, 35, 60 and 100 percent of the lifetime by generating it into
     * freezeFrame; for a 1_000 ms lifetime born at 0 the samples land at 0, 350, 600 and 1_000 ms.
     */
    private fun lifetimeCandidateFits(
        slot: Slot,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform
    ): Boolean {
        val birth = birthAt(slot)
        val lifetime = slot.effectiveLifetimeNanos.coerceAtLeast(1L)
        var sampleIndex = 0
        while (sampleIndex < LifetimePreflightSamples) {
            val fraction =
                when (sampleIndex) {
                    0 -> 0f
                    1 -> 0.35f
                    2 -> 0.60f
                    else -> 1f
                }
            val sampleAt = birth + (lifetime.toDouble() * fraction).toLong()
            copyFrame(slot, freezeFrame, sampleAt, geometryEpoch)
            val spec = slot.spec
            // OrbitArc is checked as the four corners of its ellipse's bounding box, all at Front
            // depth, since its real segments alternate between front and back; bit 0 of the index
            // picks the x side and bit 1 the y side.
            if (spec?.kind == HeroAccentKind.OrbitArc) {
                freezeFrame.pointCount = 4
                freezeFrame.segmentCount = 1
                freezeFrame.segmentStarts[0] = 0
                freezeFrame.segmentEnds[0] = 4
                freezeFrame.segmentDepth[0] = HeroParticleDepth.Front.ordinal
                var pointIndex = 0
                while (pointIndex < 4) {
                    freezeFrame.pointsX[pointIndex] =
                        slot.centerX + freezeFrame.radiusXPx * if ((pointIndex and 1) == 0) -1f else 1f
                    freezeFrame.pointsY[pointIndex] =
                        slot.centerY + freezeFrame.radiusYPx * if ((pointIndex and 2) == 0) -1f else 1f
                    pointIndex++
                }
                // The corners get the same body scale and rotation as the real points would.
                if (slot.attached) transformAttachedPoints(slot, freezeFrame)
            }
            if (!safeLifetimeFrame(freezeFrame, geometry, slot, body)) return false
            sampleIndex++
        }
        return true
    }

    /**
     * Tests each segment's bounding box, grown by the line width, against safeBounds. Attached
     * points are first taken back to body-local offsets from the body center and padded by an
     * amount that grows with distance from that center. Example for a non-orbit kind: a local
     * offset of (100, 50) px gets padX = 100*0.07 + 50*0.103 + bodyPad = 12.15 px + bodyPad.
     */
    private fun safeLifetimeFrame(
        frame: HeroAccentFrame,
        geometry: HeroSceneGeometry,
        slot: Slot,
        body: MutableHeroBodyTransform
    ): Boolean {
        val shellCenter = geometry.rig.anchors.bodyCenterShellPx
        // Converts shell units to pixels using the figure width.
        val shellScale = geometry.figureRectPx.width / geometry.rig.sourceShellSizePx
        val shellLeft = geometry.figureRectPx.left + shellCenter.x * shellScale
        val shellTop = geometry.figureRectPx.top + shellCenter.y * shellScale
        val bodyX = body.translationXDp * geometry.density + shellLeft
        val bodyY = body.translationYDp * geometry.density + shellTop
        val rotation = slot.bodyRotationRadians
        val cosR = kotlin.math.cos(rotation.toDouble()).toFloat()
        val sinR = kotlin.math.sin(rotation.toDouble()).toFloat()
        // Orbit and two-part bracket accents get larger allowances.
        val orbitOrMultiSegment =
            slot.spec?.kind == HeroAccentKind.OrbitArc ||
                slot.spec?.kind == HeroAccentKind.HuffArcs ||
                slot.spec?.kind == HeroAccentKind.FlusterBrackets
        val cosAllowance = if (orbitOrMultiSegment) 0.09f else 0.07f
        val sinAllowance = if (orbitOrMultiSegment) 0.132f else 0.103f
        val bodyPad =
            (if (orbitOrMultiSegment) 8f else 6f) * geometry.bodyScaleK * geometry.density

        var segment = 0
        while (segment < frame.segmentCount) {
            val start = frame.segmentStarts[segment].coerceIn(0, frame.pointCount)
            val end = frame.segmentEnds[segment].coerceIn(start, frame.pointCount)
            var segmentMinX = frame.centerX
            var segmentMinY = frame.centerY
            var segmentMaxX = frame.centerX
            var segmentMaxY = frame.centerY
            var hasPoint = false
            var pointIndex = start
            while (pointIndex < end) {
                val rawPointX = frame.pointsX[pointIndex]
                val rawPointY = frame.pointsY[pointIndex]
                if (rawPointX.isInfinite() || rawPointX.isNaN()) return false
                if (rawPointY.isInfinite() || rawPointY.isNaN()) return false
                val rawX: Float
                val rawY: Float
                var padX = 0f
                var padY = 0f
                if (slot.attached) {
                    // Undo the body transform and pad the point by the room the body
                    // motion may take.
                    val translatedX = rawPointX - bodyX
                    val translatedY = rawPointY - bodyY
                    val localX = (cosR * translatedX + sinR * translatedY) / slot.bodyScaleX
                    val localY = (-sinR * translatedX + translatedY * cosR) / slot.bodyScaleY
                    rawX = shellLeft + localX
                    rawY = shellTop + localY
                    padX = abs(localX) * cosAllowance + abs(localY) * sinAllowance + bodyPad
                    padY =
                        abs(localY) * cosAllowance +
                        abs(localX) * sinAllowance +
                        geometry.bodyScaleK * 12f * geometry.density
                } else {
                    rawX = rawPointX
                    rawY = rawPointY
                }
                if (!hasPoint) {
                    hasPoint = true
                    segmentMinX = rawX - padX
                    segmentMinY = rawY - padY
                    segmentMaxX = rawX + padX
                    segmentMaxY = rawY + padY
                } else {
                    segmentMinX = minOf(segmentMinX, rawX - padX)
                    segmentMinY = minOf(segmentMinY, rawY - padY)
                    segmentMaxX = maxOf(segmentMaxX, rawX + padX)
                    segmentMaxY = maxOf(segmentMaxY, rawY + padY)
                }
                pointIndex++
            }
            if (hasPoint) {
                val depth =
                    if (frame.segmentDepth[segment] == HeroParticleDepth.Front.ordinal) {
                        HeroParticleDepth.Front
                    } else {
                        HeroParticleDepth.Back
                    }
                // At least 1.5 dp, so thin strokes still get a margin.
                val lineExpand = frame.lineWidthPx.coerceAtLeast(geometry.density * 1.5f)
                if (!safeBounds(
                        geometry,
                        segmentMinX - lineExpand,
                        segmentMinY - lineExpand,
                        segmentMaxX + lineExpand,
                        segmentMaxY + lineExpand,
                        depth
                    )
                ) return false
            }
            segment++
        }
        return true
    }

    /**
     * Puts the slot center at the cached anchor moved by the current body matrix and records the
     * body's scale and rotation for the later point transforms.
     */
    private fun writeAnchor(
        slot: Slot,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform,
        anchor: HeroAnchor,
        includeBody: Boolean
    ) {
        if (!slot.anchorCached) {
            // Cache the anchor in shell coordinates; it is moved by the current
            // body matrix on every call.
            val source = geometry.rig.anchorInShell(anchor)
            slot.anchorLocalX = source.x
            slot.anchorLocalY = source.y
            slot.anchorCached = true
        }
        geometry.writeBodyMatrix(body, bodyMatrix)
        slot.centerX = bodyMatrix.m00 * slot.anchorLocalX +
            bodyMatrix.m01 * slot.anchorLocalY +
            bodyMatrix.tx
        slot.centerY = bodyMatrix.m10 * slot.anchorLocalX +
            bodyMatrix.m11 * slot.anchorLocalY +
            bodyMatrix.ty
        // Remember the body scale and rotation for attached points.
        slot.bodyScaleX = body.scaleX.finitePositiveOr(1f)
        slot.bodyScaleY = body.scaleY.finitePositiveOr(1f)
        slot.bodyRotationRadians = Math.toRadians(body.rotationDegrees.toDouble()).toFloat()
    }

    /**
     * Builds one frame for time activeNanos. Progress is the elapsed share of the effective
     * lifetime clamped to 0..1, for example 250 ms into a 1 s lifetime gives 0.25. Alpha follows
     * accentAlpha with the quality's peak and, while cancelled, is held under the cancel fade.
     * Counts are reset before the kind writer appends points, then attached live accents are
     * rotated and scaled around the anchor.
     */
    private fun copyFrame(
        slot: Slot,
        frame: HeroAccentFrame,
        activeNanos: Long,
        epoch: Long
    ) {
        val spec = slot.spec ?: return
        val progress =
            ((activeNanos - birthAt(slot)).toFloat() / slot.effectiveLifetimeNanos.coerceAtLeast(1L))
                .coerceIn(0f, 1f)
        val effectivePeak = if (quality == HeroQuality.Low) spec.lowPeakAlpha else spec.peakAlpha
        var alpha = accentAlpha(progress, effectivePeak)
        if (slot.cancelled) {
            val fadeProgress =
                (activeNanos - slot.cancelStartedAtNanos).toFloat() / slot.cancelDurationNanos
            alpha = minOf(alpha, slot.cancelStartAlpha * (1f - sCurve(fadeProgress)))
        }
        // A near-zero alpha marks the frame inactive, but it is still filled.
        frame.active = alpha > 0.001f
        frame.instanceId = slot.instanceId
        frame.cueId = spec.cueId
        frame.kind = spec.kind
        frame.depth = spec.depth
        frame.alpha = alpha.coerceIn(0f, 0.55f)
        frame.peakAlpha = effectivePeak.coerceIn(0f, 0.55f)
        frame.colorArgb = spec.colorArgb
        frame.progress = progress
        frame.centerX = slot.centerX
        frame.centerY = slot.centerY
        frame.widthPx = slot.widthPx
        frame.heightPx = slot.heightPx
        frame.rotationDegrees = slot.rotationDegrees
        // Line width is 1% of the smaller side: a 400 by 300 px core gives 3 px.
        frame.lineWidthPx = minOf(slot.widthPx, slot.heightPx) * InheritedLineWidthFraction
        frame.geometryEpoch = epoch
        frame.pointCount = 0
        frame.segmentCount = 0
        frame.headPoint = 0
        frame.tailPoint = 0
        // A cancelled, frozen slot replays the shape captured at cancel and skips regeneration and
        // the body transform.
        if (slot.cancelled && slot.geometryFrozen) {
            frame.pointCount = slot.pointCount
            frame.segmentCount = slot.segmentCount
            frame.headPoint = slot.headPoint
            frame.tailPoint = slot.tailPoint
            var index = 0
            while (index < slot.pointCount) {
                frame.pointsX[index] = slot.pointsX[index]
                frame.pointsY[index] = slot.pointsY[index]
                frame.pointDepth[index] = slot.pointDepth[index]
                index++
            }
            index = 0
            while (index < slot.segmentCount) {
                frame.segmentStarts[index] = slot.segmentStarts[index]
                frame.segmentEnds[index] = slot.segmentEnds[index]
                frame.segmentDepth[index] = slot.segmentDepth[index]
                index++
            }
            return
        }
        when (spec.kind) {
            HeroAccentKind.CometArc -> writeCometArc(slot, frame, progress)
            HeroAccentKind.SmileArc -> writeSmileArc(slot, frame, progress)
            HeroAccentKind.ShockRing -> writeShockRing(slot, frame, progress)
            HeroAccentKind.CrownRays -> writeCrownRays(slot, frame, progress)
            HeroAccentKind.HeartOutline -> writeHeart(slot, frame, progress)
            HeroAccentKind.ShyBrackets -> writeShyBrackets(slot, frame, progress)
            HeroAccentKind.HuffArcs -> writeHuffArcs(slot, frame, progress)
            HeroAccentKind.FlusterBrackets -> writeFlusterBrackets(slot, frame, progress)
            HeroAccentKind.BreathRipple -> writeBreathRipple(slot, frame, progress)
            HeroAccentKind.OrbitArc -> writeOrbitArc(slot, frame, progress)
        }
        if (slot.attached && !slot.cancelled) transformAttachedPoints(slot, frame)
    }

    /**
     * Two 80-degree arcs on one ellipse, 6 points each, opposite across the center: one from -45
     * to 35 degrees and one from 145 to 225. The radii start from 0.54 and 0.42 of the core size,
     * with growth driven by progress/0.60 and scaled by safetyScale.
     */
    private fun writeSmileArc(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val drawn = sCurve(progress / 0.60f)
        val a = slot.widthPx * (.54f + .08f * drawn * slot.safetyScale)
        val b = slot.heightPx * (.42f + .06f * drawn * slot.safetyScale)
        // The ellipse center sits 8% of the core height below the anchor in y.
        frame.centerY = slot.centerY + slot.heightPx * .08f
        frame.radiusXPx = a
        frame.radiusYPx = b
        writeEllipseArc(frame, 0, -45f, 80f, HeroParticleDepth.Back)
        writeEllipseArc(frame, 1, 145f, 80f, HeroParticleDepth.Back)
    }

    /**
     * Same two-arc layout as the smile but with 85-degree arcs, centered on the anchor, and larger
     * growth terms driven by progress/0.55.
     */
    private fun writeShockRing(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val drawn = sCurve(progress / .55f)
        val a = slot.widthPx * (.49f + .13f * drawn * slot.safetyScale)
        val b = slot.heightPx * (.43f + .11f * drawn * slot.safetyScale)
        frame.radiusXPx = a
        frame.radiusYPx = b
        writeEllipseArc(frame, 0, -45f, 85f, HeroParticleDepth.Back)
        writeEllipseArc(frame, 1, 140f, 85f, HeroParticleDepth.Back)
    }

    /**
     * Appends 6 evenly spaced samples from startDegrees to startDegrees + sweepDegrees inclusive,
     * so an 80-degree sweep steps 16 degrees. Points go after whatever the frame already holds and
     * stop at MaxPointCount; segment indices 8 and above are ignored, and segmentCount only grows.
     */
    private fun writeEllipseArc(
        frame: HeroAccentFrame,
        segment: Int,
        startDegrees: Float,
        sweepDegrees: Float,
        depth: HeroParticleDepth
    ) {
        if (segment >= 8) return
        val start = frame.pointCount
        val samples = 6
        var index = 0
        while (index < samples && frame.pointCount < MaxPointCount) {
            val angle = startDegrees + index.toFloat() / (samples - 1) * sweepDegrees
            val radians = Math.toRadians(angle.toDouble())
            frame.pointsX[frame.pointCount] =
                frame.centerX + frame.radiusXPx * cos(radians).toFloat()
            frame.pointsY[frame.pointCount] =
                frame.centerY + frame.radiusYPx * sin(radians).toFloat()
            frame.pointDepth[frame.pointCount] = depth.ordinal
            frame.pointCount++
            index++
        }
        frame.segmentStarts[segment] = start
        frame.segmentEnds[segment] = frame.pointCount
        frame.segmentDepth[segment] = depth.ordinal
        frame.segmentCount = maxOf(frame.segmentCount, segment + 1)
    }

    /**
     * Five two-point rays rising from the core's top edge (centerY minus half the height), tilted
     * by crownAngles minus 90 degrees. Length is 11% of the smaller side times grow, which starts
     * at 0.65 and is driven by progress/0.35: a 200 px side with grow 1 and scale 1 gives 22 px.
     */
    private fun writeCrownRays(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val grow = .65f + .35f * sCurve(progress / .35f)
        val base = min(slot.widthPx, slot.heightPx)
        var ray = 0
        while (ray < 5) {
            val start = frame.pointCount
            val originX = frame.centerX + crownOffsets[ray] * base * slot.safetyScale
            val originY =
                frame.centerY - slot.heightPx * .5f + crownTopOffsets[ray] * base * slot.safetyScale
            val length = base * .11f * grow * slot.safetyScale
            val angle = Math.toRadians((crownAngles[ray] - 90f).toDouble())
            frame.pointsX[frame.pointCount] = originX
            frame.pointsY[frame.pointCount] = originY
            frame.pointDepth[frame.pointCount] = HeroParticleDepth.Back.ordinal
            frame.pointCount++
            frame.pointsX[frame.pointCount] = originX + cos(angle).toFloat() * length
            frame.pointsY[frame.pointCount] = originY + sin(angle).toFloat() * length
            frame.pointDepth[frame.pointCount] = HeroParticleDepth.Back.ordinal
            frame.pointCount++
            frame.segmentStarts[ray] = start
            frame.segmentEnds[ray] = frame.pointCount
            frame.segmentDepth[ray] = HeroParticleDepth.Back.ordinal
            ray++
        }
        frame.segmentCount = 5
    }

    /**
     * Scales the 16-point heart table around the anchor, moved by -3% of the core height in y. The
     * width factor is 1.06 + (0.16*beat + 0.04)*safetyScale, so at scale 1 it starts at 1.10 times
     * the core width and at scale 0 it is fixed at 1.06.
     */
    private fun writeHeart(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val beat = sCurve(progress)
        val sizeX = slot.widthPx * (1.06f + (.16f * beat + .04f) * slot.safetyScale)
        val sizeY = slot.heightPx * (1.04f + .14f * beat * slot.safetyScale)
        var index = 0
        while (index < heartUnitX.size) {
            frame.pointsX[index] = frame.centerX + heartUnitX[index] * sizeX
            frame.pointsY[index] =
                frame.centerY + heartUnitY[index] * sizeY - slot.heightPx * .03f
            frame.pointDepth[index] = HeroParticleDepth.Back.ordinal
            index++
        }
        frame.pointCount = heartUnitX.size
        frame.segmentCount = 1
        frame.segmentStarts[0] = 0
        frame.segmentEnds[0] = frame.pointCount
        frame.segmentDepth[0] = HeroParticleDepth.Back.ordinal
    }

    /**
     * Two 6-point parabolic brackets, one each side at 33% of the smaller side from center. Each
     * point sits side*outerX*(1 - t*t) from its bracket center with t from -1 to 1 in steps of
     * 0.4, so the ends lie on the bracket center line and the middle bows outward by outerX. pulse
     * scales both size terms from 0.90 during the first 30% of progress and is 1 after.
     */
    private fun writeShyBrackets(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val pulse = if (progress < .30f) 0.90f + .10f * sCurve(progress / .30f) else 1f
        val base = min(slot.widthPx, slot.heightPx)
        val outerX = base * .055f * pulse * slot.safetyScale
        val halfY = slot.heightPx * .09f * pulse * slot.safetyScale
        var segment = 0
        for (side in intArrayOf(-1, 1)) {
            val start = frame.pointCount
            val centerX = frame.centerX + side * base * .33f
            for (index in 0 until 6) {
                val t = -1f + 2f * index.toFloat() / 5f
                frame.pointsX[frame.pointCount] = centerX + side * outerX * (1f - t * t)
                frame.pointsY[frame.pointCount] = frame.centerY + halfY * t
                frame.pointDepth[frame.pointCount] = HeroParticleDepth.Back.ordinal
                frame.pointCount++
            }
            frame.segmentStarts[segment] = start
            frame.segmentEnds[segment] = frame.pointCount
            frame.segmentDepth[segment] = HeroParticleDepth.Back.ordinal
            segment++
        }
        frame.segmentCount = 2
    }

    /**
     * Same bracket shape as writeShyBrackets, moved by -5% of the core height in y, with taller
     * halves and a center distance that spreads outward by 0.035 of the smaller side times the
     * smoothed progress/0.40.
     */
    private fun writeHuffArcs(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val base = min(slot.widthPx, slot.heightPx)
        val spread = .035f * sCurve(progress / .40f) * slot.safetyScale
        val outerX = base * .060f * slot.safetyScale
        val halfY = slot.heightPx * .11f * slot.safetyScale
        var segment = 0
        for (side in intArrayOf(-1, 1)) {
            val start = frame.pointCount
            val centerX = frame.centerX + side * base * (.33f + spread)
            for (index in 0 until 6) {
                val t = -1f + 2f * index.toFloat() / 5f
                frame.pointsX[frame.pointCount] = centerX + side * outerX * (1f - t * t)
                frame.pointsY[frame.pointCount] =
                    frame.centerY - slot.heightPx * .05f + halfY * t
                frame.pointDepth[frame.pointCount] = HeroParticleDepth.Back.ordinal
                frame.pointCount++
            }
            frame.segmentStarts[segment] = start
            frame.segmentEnds[segment] = frame.pointCount
            frame.segmentDepth[segment] = HeroParticleDepth.Back.ordinal
            segment++
        }
        frame.segmentCount = 2
    }

    /**
     * Brackets placed 22% of the core height from the anchor in -y and 38% of the smaller side
     * apart from center, with a half-width of 4.25% of that side. pulse has three phases split at
     * 35% and 60% of progress and is exactly 1 from 60% on.
     */
    private fun writeFlusterBrackets(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val pulse =
            when {
                progress < .35f -> .94f + .10f * sCurve(progress / .35f)
                progress < .60f -> 1.04f - .04f * sCurve((progress - .35f) / .25f)
                else -> 1f
            }
        val base = min(slot.widthPx, slot.heightPx)
        val outerX = base * .085f * .5f * pulse * slot.safetyScale
        val halfY = slot.heightPx * .11f * pulse * slot.safetyScale
        var segment = 0
        for (side in intArrayOf(-1, 1)) {
            val start = frame.pointCount
            val centerX = frame.centerX + side * base * .38f
            val centerY = frame.centerY - slot.heightPx * .22f
            for (index in 0 until 6) {
                val t = -1f + 2f * index.toFloat() / 5f
                frame.pointsX[frame.pointCount] = centerX + side * outerX * (1f - t * t)
                frame.pointsY[frame.pointCount] = centerY + halfY * t
                frame.pointDepth[frame.pointCount] = HeroParticleDepth.Back.ordinal
                frame.pointCount++
            }
            frame.segmentStarts[segment] = start
            frame.segmentEnds[segment] = frame.pointCount
            frame.segmentDepth[segment] = HeroParticleDepth.Back.ordinal
            segment++
        }
        frame.segmentCount = 2
    }

    /**
     * A flat full ellipse of 6 samples spaced 72 degrees, so the first and last points coincide at
     * 0 and 360 degrees. At drawn = 0 it is about nine times wider than tall (0.40 against 0.045
     * of the smaller side).
     */
    private fun writeBreathRipple(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val drawn = sCurve(progress)
        frame.radiusXPx = minOf(slot.widthPx, slot.heightPx) * (.40f + .18f * drawn) * slot.safetyScale
        frame.radiusYPx = minOf(slot.widthPx, slot.heightPx) * (.045f + .045f * drawn) * slot.safetyScale
        writeEllipseArc(frame, 0, 0f, 360f, HeroParticleDepth.Back)
    }

    /**
     * Two 100-degree halves of a flat orbit ellipse, one centered on 0 degrees and one on 180,
     * using segment slots 0-1 and 2-3. Each half is split where it crosses 0 or 180 degrees, so 0
     * to 180 degrees is drawn at Front depth and the rest at Back: four 5-point segments, 20
     * points.
     */
    private fun writeOrbitArc(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        frame.radiusXPx = minOf(slot.widthPx, slot.heightPx) * .38f * slot.safetyScale
        frame.radiusYPx = minOf(slot.widthPx, slot.heightPx) * .10f * slot.safetyScale
        frame.segmentCount = 0
        writeOrbitHalf(frame, 0, -50f, 100f)
        writeOrbitHalf(frame, 2, 130f, 100f)
    }

    /**
     * Example: startDegrees -50 with sweep 100 becomes a Back part from -50 to 0 and a Front part
     * from 0 to 50. A half that crosses neither 0 nor 180 stays one part whose depth follows the
     * sine of its middle angle.
     */
    private fun writeOrbitHalf(
        frame: HeroAccentFrame,
        segmentBase: Int,
        startDegrees: Float,
        sweepDegrees: Float
    ) {
        val end = startDegrees + sweepDegrees
        when {
            startDegrees < 0f && end > 0f -> {
                writeOrbitPart(frame, segmentBase, startDegrees, -startDegrees, HeroParticleDepth.Back)
                writeOrbitPart(frame, segmentBase + 1, 0f, end, HeroParticleDepth.Front)
            }
            startDegrees < 180f && end > 180f -> {
                writeOrbitPart(
                    frame,
                    segmentBase,
                    startDegrees,
                    180f - startDegrees,
                    HeroParticleDepth.Front
                )
                writeOrbitPart(frame, segmentBase + 1, 180f, end - 180f, HeroParticleDepth.Back)
            }
            else -> {
                val depth =
                    if (sin(Math.toRadians((startDegrees + sweepDegrees / 2f).toDouble())) < 0.0) {
                        HeroParticleDepth.Back
                    } else {
                        HeroParticleDepth.Front
                    }
                writeOrbitPart(
                    frame,
                    segmentBase,
                    startDegrees,
                    sweepDegrees,
                    depth
                )
            }
        }
    }

    /**
     * Like writeEllipseArc but with 5 samples, so a 50-degree part steps 12.5 degrees.
     */
    private fun writeOrbitPart(
        frame: HeroAccentFrame,
        segment: Int,
        startDegrees: Float,
        sweepDegrees: Float,
        depth: HeroParticleDepth
    ) {
        if (segment >= 8) return
        val start = frame.pointCount
        val samples = 5
        var index = 0
        while (index < samples && frame.pointCount < MaxPointCount) {
            val angle = startDegrees + index.toFloat() / (samples - 1) * sweepDegrees
            val radians = Math.toRadians(angle.toDouble())
            frame.pointsX[frame.pointCount] =
                frame.centerX + frame.radiusXPx * cos(radians).toFloat()
            frame.pointsY[frame.pointCount] =
                frame.centerY + frame.radiusYPx * sin(radians).toFloat()
            frame.pointDepth[frame.pointCount] = depth.ordinal
            frame.pointCount++
            index++
        }
        frame.segmentStarts[segment] = start
        frame.segmentEnds[segment] = frame.pointCount
        frame.segmentDepth[segment] = depth.ordinal
        frame.segmentCount = maxOf(frame.segmentCount, segment + 1)
    }

    /**
     * Reveals the pre-built comet points as a moving window: the head advances with draw, driven
     * by progress/0.45, and the tail follows with erase, which starts at 20% progress and never
     * passes the head. Example: draw 0.5 and erase 0.2 over 23 intervals give head 11 and tail 4,
     * so the segment covers points 4 through 11. All 24 points are copied, pulled toward the birth
     * anchor by safetyScale.
     */
    private fun writeCometArc(
        slot: Slot,
        frame: HeroAccentFrame,
        progress: Float
    ) {
        val draw = sCurve(progress / .45f)
        val erase = sCurve((progress - .20f) / .80f)
        val maxSegment = EqualArcPointCount - 1
        frame.headPoint = (maxSegment * draw).toInt().coerceIn(0, maxSegment)
        frame.tailPoint = (maxSegment * minOf(draw, erase)).toInt().coerceIn(0, frame.headPoint)
        frame.pointCount = EqualArcPointCount
        frame.segmentCount = 1
        frame.segmentStarts[0] = frame.tailPoint
        frame.segmentEnds[0] = frame.headPoint + 1
        val depth = slot.spec?.depth ?: frame.depth
        frame.segmentDepth[0] = depth.ordinal
        var index = 0
        while (index < EqualArcPointCount) {
            val x = slot.pointsX[index]
            val y = slot.pointsY[index]
            frame.pointsX[index] =
                slot.centerX + (x - slot.centerX) * slot.safetyScale
            frame.pointsY[index] =
                slot.centerY + (y - slot.centerY) * slot.safetyScale
            frame.pointDepth[index] = depth.ordinal
            index++
        }
    }

    /**
     * Per-frame check without the preflight's motion padding: each segment's point box, widened by
     * the line width, must pass safeBounds at its depth, and the frame center must pass the
     * geometry's particle check at the frame depth. Any NaN or infinite point rejects the frame.
     */
    private fun safeFrame(
        frame: HeroAccentFrame,
        geometry: HeroSceneGeometry
    ): Boolean {
        var segment = 0
        while (segment < frame.segmentCount) {
            val start = frame.segmentStarts[segment].coerceIn(0, frame.pointCount)
            val end = frame.segmentEnds[segment].coerceIn(start, frame.pointCount)
            var minX = frame.centerX
            var minY = frame.centerY
            var maxX = frame.centerX
            var maxY = frame.centerY
            var segmentHasPoint = false
            var point = start
            while (point < end) {
                val x = frame.pointsX[point]
                val y = frame.pointsY[point]
                if (x.isInfinite() || x.isNaN()) return false
                if (y.isInfinite() || y.isNaN()) return false
                if (!segmentHasPoint) {
                    segmentHasPoint = true
                    minX = x
                    maxX = x
                    minY = y
                    maxY = y
                } else {
                    minX = minOf(minX, x)
                    minY = minOf(minY, y)
                    maxX = maxOf(maxX, x)
                    maxY = maxOf(maxY, y)
                }
                point++
            }
            if (segmentHasPoint) {
                val depth =
                    if (frame.segmentDepth[segment] == HeroParticleDepth.Front.ordinal) {
                        HeroParticleDepth.Front
                    } else {
                        HeroParticleDepth.Back
                    }
                val lineExpand = frame.lineWidthPx.coerceAtLeast(1.5f * geometry.density)
                if (!safeBounds(
                        geometry,
                        minX - lineExpand,
                        minY - lineExpand,
                        maxX + lineExpand,
                        maxY + lineExpand,
                        depth
                    )
                ) return false
            }
            segment++
        }
        return geometry.isSafeForParticle(frame.centerX, frame.centerY, frame.depth)
    }

    /**
     * Accepts a finite, non-inverted box only if it lies fully inside the effects viewport,
     * overlaps no protected rectangle and, for Front depth, does not intersect the face bounds
     * from the current sample. Overlap tests are strict, so a box that only touches a protected
     * edge passes.
     */
    private fun safeBounds(
        geometry: HeroSceneGeometry,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        depth: HeroParticleDepth
    ): Boolean {
        if (left.isInfinite() || left.isNaN()) return false
        if (top.isInfinite() || top.isNaN()) return false
        if (right.isInfinite() || right.isNaN()) return false
        if (bottom.isInfinite() || bottom.isNaN()) return false
        if (right < left || bottom < top) return false
        val viewport = geometry.fxViewportPx
        if (
            left < viewport.left ||
            top < viewport.top ||
            right > viewport.right ||
            bottom > viewport.bottom
        ) {
            return false
        }
        var index = 0
        while (index < geometry.protectedRectCount) {
            val protectedRect = geometry.protectedRectAt(index)
            if (
                left < protectedRect.right &&
                right > protectedRect.left &&
                top < protectedRect.bottom &&
                bottom > protectedRect.top
            ) return false
            index++
        }
        if (
            depth == HeroParticleDepth.Front &&
            currentFaceBounds.intersects(left, top, right, bottom)
        ) return false
        return true
    }

    /**
     * Scales and rotates each point and the frame center about the slot's anchor with the recorded
     * body pose. Example: with no rotation and bodyScaleX 1.1, a point 10 px right of the anchor
     * moves to 11 px.
     */
    private fun transformAttachedPoints(slot: Slot, frame: HeroAccentFrame) {
        val cosR = kotlin.math.cos(slot.bodyRotationRadians.toDouble()).toFloat()
        val sinR = kotlin.math.sin(slot.bodyRotationRadians.toDouble()).toFloat()
        var index = 0
        while (index < frame.pointCount) {
            val dx = frame.pointsX[index] - slot.centerX
            val dy = frame.pointsY[index] - slot.centerY
            // Apply the body scale and rotation around the anchor.
            val movedX = slot.bodyScaleX * cosR * dx - slot.bodyScaleY * sinR * dy
            val movedY = slot.bodyScaleX * sinR * dx + slot.bodyScaleY * cosR * dy
            frame.pointsX[index] = slot.centerX + movedX
            frame.pointsY[index] = slot.centerY + movedY
            index++
        }
        // The center moves too, so kinds that offset it, such as the lowered smile center, stay
        // consistent with their points.
        val centerDx = frame.centerX - slot.centerX
        val centerDy = frame.centerY - slot.centerY
        frame.centerX = slot.centerX + slot.bodyScaleX * cosR * centerDx - slot.bodyScaleY * sinR * centerDy
        frame.centerY = slot.centerY + sinR * slot.bodyScaleX * centerDx + cosR * slot.bodyScaleY * centerDy
    }

    /**
     * Same alpha that copyFrame computes, without building a frame; cancel uses it to choose
     * between removing and fading.
     */
    private fun alphaAt(slot: Slot, activeNanos: Long): Float {
        val spec = slot.spec ?: return 0f
        val progress =
            ((activeNanos - birthAt(slot)).toFloat() / slot.effectiveLifetimeNanos.coerceAtLeast(1L))
                .coerceIn(0f, 1f)
        val peak = if (quality == HeroQuality.Low) spec.lowPeakAlpha else spec.peakAlpha
        val raw = accentAlpha(progress, peak)
        return if (slot.cancelled) {
            val fade = (activeNanos - slot.cancelStartedAtNanos).toFloat() / slot.cancelDurationNanos
            minOf(raw, slot.cancelStartAlpha * (1f - sCurve(fade)))
        } else {
            raw
        }
    }

    /**
     * Fades in over the first 20% of progress, holds from 20% to 40%, then fades out over the
     * rest, times the peak capped at 0.55. Example: progress 0.3 with peak 0.8 gives 1 * 0.55 =
     * 0.55.
     */
    private fun accentAlpha(progress: Float, peak: Float): Float {
        val amount =
            when {
                progress < .20f -> sCurve(progress / .20f)
                progress < .40f -> 1f
                else -> 1f - sCurve((progress - .40f) / .60f)
            }
        return (amount * peak.coerceIn(0f, 0.55f))
            .coerceIn(0f, 0.55f)
    }

    /**
     * The fade lasts the time left before the accent would end, clamped to 1 ns..120 ms: 50 ms
     * left gives a 50 ms fade, 500 ms left gives 120 ms. An end at Long.MAX_VALUE uses 120 ms.
     */
    private fun cancellationDuration(slot: Slot, activeNanos: Long): Long {
        val endAt = minOf(birthAt(slot) + slot.effectiveLifetimeNanos, slot.actionEndNanos)
        if (endAt == Long.MAX_VALUE) return CancelFadeNanos
        val remaining = endAt - activeNanos
        return remaining.coerceIn(1L, CancelFadeNanos)
    }

    /**
     * Fills the comet table from a cubic Bezier curve: first measures its length as the sum of 512
     * chords, then for each of the 24 points walks the chords to the target distance (0 to the
     * full length in 23 equal steps) and interpolates inside the chord that reaches it. The last
     * chord is used if rounding leaves the target unreached.
     */
    private fun buildEqualArcCometTable() {
        val sampleCount = 512
        val p0x = -0.03f
        val p0y = 0.12f
        val p1x = 0.03f
        val p1y = 0.10f
        val p2x = 0.08f
        val p2y = 0.01f
        val p3x = 0.15f
        val p3y = -0.04f

        // Cubic Bezier in Bernstein form; u * threeU * t equals 3*u*u*t.
        fun curve(t: Float, p0: Float, p1: Float, p2: Float, p3: Float): Float {
            val u = 1f - t
            val threeU = 3f * u
            return u * u * u * p0 + u * threeU * t * p1 + threeU * t * t * p2 + t * t * t * p3
        }

        var length = 0f
        var lastX = p0x
        var lastY = p0y
        for (index in 1..sampleCount) {
            val t = index.toFloat() / sampleCount
            val x = curve(t, p0x, p1x, p2x, p3x)
            val y = curve(t, p0y, p1y, p2y, p3y)
            val dx = x - lastX
            val dy = y - lastY
            length += sqrt(dx * dx + dy * dy)
            lastX = x
            lastY = y
        }
        // Place the points at equal distances along the curve.
        for (point in 0 until EqualArcPointCount) {
            val target = point * length / (EqualArcPointCount - 1).toFloat()
            var previousX = p0x
            var previousY = p0y
            var travelled = 0f
            var index = 1
            while (index <= sampleCount) {
                val t = index.toFloat() / sampleCount
                val x = curve(t, p0x, p1x, p2x, p3x)
                val y = curve(t, p0y, p1y, p2y, p3y)
                val dx = x - previousX
                val dy = y - previousY
                val step = sqrt(dx * dx + dy * dy)
                if (travelled + step >= target || index == sampleCount) {
                    // A zero-length chord takes its start point, which avoids dividing by zero.
                    val amount = if (step <= 0f) 0f else ((target - travelled) / step).coerceIn(0f, 1f)
                    cometUnitX[point] = previousX + dx * amount
                    cometUnitY[point] = previousY + dy * amount
                    break
                }
                travelled += step
                previousX = x
                previousY = y
                index++
            }
        }
    }

    /**
     * Copies the flat table of alternating x and y values into 16 unit points; writeHeart
     * multiplies them by the accent size.
     */
    private fun buildHeartTable() {
        val values = floatArrayOf(
            0f, -0.30f,
            -0.25f, -0.50f, -0.50f, -0.38f, -0.50f, -0.15f,
            -0.45f, 0.05f, -0.28f, 0.22f, 0f, 0.50f,
            0.28f, 0.22f, 0.45f, 0.05f, 0.50f, -0.15f,
            0.50f, -0.38f, 0.25f, -0.50f,
            0f, -0.30f,
            0f, -0.30f,
            0f, -0.30f,
            0f, -0.30f
        )
        var index = 0
        while (index < heartUnitX.size) {
            heartUnitX[index] = values[index * 2]
            heartUnitY[index] = values[index * 2 + 1]
            index++
        }
    }

    /**
     * Pool of 8 slots with at most 4 drawn per sample in Standard and 1 in Low; comet and point
     * capacity 24; cancel fade up to 120 ms; four preflight samples.
     */
    companion object {
        const val PoolCapacity = 8
        const val StandardActiveLimit = 4
        const val LowActiveLimit = 1
        const val EqualArcPointCount = 24
        const val MaxPointCount = EqualArcPointCount
        const val InheritedLineWidthFraction = .010f
        const val CancelFadeNanos = 120_000_000L
        private const val LifetimePreflightSamples = 4
    }
}
