/*
 * Schedules and samples up to two glows anchored to the figure's body, fading each in, holding it
 * and fading it out along its cue timeline, with alpha capped by quality. A start overload arms
 * slots for one instance. Sample then maps slot anchors through the body transform, runs a
 * one-time placement preflight against the viewport and protected rects, and writes the surviving
 * glows to the output. Cancel switches matching slots to a short fade from their current alpha,
 * and sample frees them once that fade ends. Quality changes, geometry epochs and the clear
 * overloads drop slots, and only slots tagged with activeInstanceId are drawn.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn


/** 低质量最多1个，完整质量最多2个Glow；总Alpha严格受12%预算约束。 */
internal class HeroAtmosphereTrack {
    /**
     * Fixed pool sized for Standard quality. Low quality only reaches index 0 because start and
     * sample stop at capacityFor(quality).
     */
    private val slots = Array(StandardCapacity) { Slot() }
    /**
     * Scratch matrix that every updateAttachedGeometry call overwrites, so its values hold only
     * right after geometry.writeBodyMatrix.
     */
    private val bodyMatrix = MutableHeroBodyMatrix()
    /**
     * activeInstanceId 0 means nothing is playing, and both start overloads return early for id 0.
     * geometryEpoch is stamped onto slots when they are armed and compared in sample.
     */
    private var activeInstanceId = 0L; private var quality = HeroQuality.Standard; private var geometryEpoch = 0L
    /**
     * Color and alpha of the last glow actually emitted. sample(activeNanos,
     * MutableHeroAtmosphere) reports lastColorArgb even when nothing is active.
     */
    private var lastColorArgb = 0x00FFFFFF; private var lastAlpha = 0f

    /**
     * Arms one slot from the score's atmosphere cue with default placement, ending at start plus
     * presentation duration, and reuses the track's current quality. A score without a cue clears
     * the track instead.
     */
    fun start(score: HeroActiveScore) = score.score.atmosphereCue?.let { cue ->
        start(score.instanceId, score.startedAtActiveNanos, HeroAtmosphereCueSpec(cue), score.startedAtActiveNanos + score.presentationDurationNanos, quality)
    } ?: clear()

    /**
     * Always clears first, so starting replaces any previous instance. With quality Off or
     * instance id 0 the track stays empty and activeInstanceId stays 0.
     */
    fun start(
        instanceId: Long, startedAtNanos: Long, spec: HeroAtmosphereCueSpec,
        actionEndNanos: Long = Long.MAX_VALUE, quality: HeroQuality = HeroQuality.Standard,
    ) { clear(); if (quality == HeroQuality.Off || instanceId == 0L) return
        activeInstanceId = instanceId; this.quality = quality; arm(slots[0], instanceId, startedAtNanos, spec, actionEndNanos) }

    /**
     * Arms as many slots as the smallest of specCount (negative counts as 0), specs.size and the
     * quality capacity. For example, specCount 3 with three specs at Low arms only slot 0.
     */
    fun start(
        instanceId: Long, startedAtNanos: Long, specs: Array<HeroAtmosphereCueSpec>,
        specCount: Int, actionEndNanos: Long, quality: HeroQuality,
    ) { clear(); if (quality == HeroQuality.Off || instanceId == 0L) return
        activeInstanceId = instanceId; this.quality = quality
        val count = min(specCount.coerceAtLeast(0), min(specs.size, capacityFor(quality)))
        for (index in 0 until count) arm(slots[index], instanceId, startedAtNanos, specs[index], actionEndNanos)
    }

    /**
     * Does nothing when the quality is unchanged. Dropping from Standard to Low clears every slot
     * past index 0, and moving back up does not re-arm them, so the extra glow only returns with
     * the next start.
     */
    fun updateQuality(nextQuality: HeroQuality) { if (quality == nextQuality) return
        // clear() leaves quality untouched, so Off has to be stored explicitly after it.
        if (nextQuality == HeroQuality.Off) { clear(); quality = HeroQuality.Off; return }
        if (quality == HeroQuality.Standard && nextQuality == HeroQuality.Low) for (index in 1 until slots.size) slots[index].clear()
        quality = nextQuality
    }

    /**
     * Cancels only slots of the given instance that are not already fading. Passing geometry and
     * body first refreshes an attached slot's position, so the fade starts from the current
     * placement.
     */
    fun cancel(
        instanceId: Long, activeNanos: Long,
        geometry: HeroSceneGeometry? = null, body: MutableHeroBodyTransform? = null,
    ) { if (instanceId == 0L) return; for (slot in slots) if (slot.active && slot.instanceId == instanceId && !slot.cancelled) {
        if (slot.attached && geometry != null && body != null) updateAttachedGeometry(slot, geometry, body)
        // The alpha at the moment of cancelling becomes the fade's starting value. A slot already
        // at 0.001 or less is cleared outright instead of faded.
        val startAlpha = alphaAt(slot, activeNanos).coerceIn(0f, qualityAlphaCap())
        if (startAlpha <= 0.001f) { slot.clear(); continue }
        // Detaching stops updateAttachedGeometry from running, so the fading glow keeps its last
        // center instead of following the body.
        slot.cancelled = true; slot.attached = false; slot.cancelStartedAtNanos = activeNanos
        slot.cancelStartAlpha = startAlpha; slot.cancelDurationNanos = cancellationDuration(slot, activeNanos)
        slot.handoffActive = false
    } }

    /**
     * Variant for the currently active instance. The caller may pass the alpha it displayed, but
     * each slot's start is still limited to that slot's own current alpha, so no slot brightens
     * when its fade begins.
     */
    fun cancel(activeNanos: Long, currentAlpha: Float = sampleAlpha(activeNanos)) {
        if (activeInstanceId == 0L) return
        for (slot in slots) if (slot.active && slot.instanceId == activeInstanceId && !slot.cancelled) {
            val startAlpha = currentAlpha.coerceIn(0f, qualityAlphaCap())
            if (startAlpha <= 0.001f) { slot.clear(); continue }
            slot.cancelled = true; slot.attached = false; slot.cancelStartedAtNanos = activeNanos
            slot.cancelStartAlpha = min(startAlpha, alphaAt(slot, activeNanos))
            slot.cancelDurationNanos = cancellationDuration(slot, activeNanos); slot.handoffActive = false
        }
    }

    /**
     * Clears only slots owned by that instance. activeInstanceId is reset only on a match, so
     * clearing a stale instance leaves the playing one alone.
     */
    fun clear(instanceId: Long) { if (instanceId == 0L) return
        for (index in slots.indices) if (slots[index].active && slots[index].instanceId == instanceId) slots[index].clear()
        if (activeInstanceId == instanceId) activeInstanceId = 0L
    }

    fun clear() { for (slot in slots) slot.clear(); activeInstanceId = 0L; lastAlpha = 0f; lastColorArgb = 0x00FFFFFF }
    fun clear(out: MutableHeroAtmosphere?) { clear(); out?.let { it.active = false; it.alpha = 0f } }
    /**
     * Advances the epoch so slots armed afterwards carry the new value, and drops every current
     * slot.
     */
    fun clearGeometry(newGeometryEpoch: Long = geometryEpoch + 1L) { geometryEpoch = newGeometryEpoch; clear() }

    /**
     * Writes up to capacityFor(quality) glows into out.glows in slot order and sets out.count.
     * Quality Off, null geometry or no active instance leaves out cleared.
     */
    fun sample(
        activeNanos: Long, geometry: HeroSceneGeometry?, body: MutableHeroBodyTransform,
        out: MutableHeroAtmosphereOutput, geometryEpoch: Long = this.geometryEpoch,
    ) {
        out.clear(); if (quality == HeroQuality.Off || geometry == null || activeInstanceId == 0L) return
        val maxGlows = capacityFor(quality)
        var renderer = 0; var activeAlpha = 0f
        for (slot in slots) {
            if (!slot.active || slot.instanceId != activeInstanceId) continue
            if (renderer >= maxGlows) break
            // A slot stamped with a different nonzero epoch belongs to stale geometry and is
            // dropped.
            if (slot.geometryEpoch != 0L && slot.geometryEpoch != geometryEpoch) { slot.clear(); continue }
            if (slot.attached) updateAttachedGeometry(slot, geometry, body)
            // The placement preflight runs once per arm, and its layout offset and safetyScale
            // then stay for the slot's life. A rejection clears the slot on the same frame.
            if (!slot.preflightResolved) {
                slot.preflightResolved = true
                if (!resolveGlowPreflight(slot, geometry, body)) slot.preflightRejected = true
            }
            if (slot.preflightRejected) { slot.clear(); continue }
            // Each glow is capped by quality and then by what remains of MaxCombinedAlpha. For
            // example, at Standard two glows at 0.1 are emitted as 0.1 and 0.02.
            val alpha = alphaAt(slot, activeNanos).coerceIn(0f, if (quality == HeroQuality.Low) MaxLowAlpha else MaxPerGlowAlpha)
                .coerceAtMost((MaxCombinedAlpha - activeAlpha).coerceAtLeast(0f))
            // A glow that has since moved past the viewport edge or onto a protected rect is
            // skipped this frame but kept, so it can reappear later.
            val safe = alpha > 0.001f && safeGlow(slot, geometry)
            if (safe) {
                val glow = out.glows[renderer]
                glow.active = true; glow.instanceId = slot.instanceId; glow.alpha = alpha
                glow.colorArgb = slot.colorArgb; glow.centerAnchor = slot.centerAnchor
                glow.centerX = slot.centerX; glow.centerY = slot.centerY
                glow.widthPx = slot.widthPx; glow.heightPx = slot.heightPx
                glow.geometryEpoch = geometryEpoch; renderer++; activeAlpha += alpha
                lastAlpha = alpha; lastColorArgb = glow.colorArgb
            }
            // A finished cancel fade is freed only after its final frame has been considered for
            // output.
            if (slot.cancelled && activeNanos - slot.cancelStartedAtNanos >= slot.cancelDurationNanos) slot.clear()
        }
        out.count = renderer
    }

    /**
     * Single-glow summary that reports only the first active slot of the current instance. It
     * stops after that slot even when its alpha is too low to show.
     */
    fun sample(activeNanos: Long, out: MutableHeroAtmosphere) { out.active = false; out.alpha = 0f
        out.colorArgb = lastColorArgb; out.centerAnchor = HeroAnchor.BodyCenter
        if (quality == HeroQuality.Off || activeInstanceId == 0L) return
        for (slot in slots) if (slot.active && slot.instanceId == activeInstanceId) {
            val alpha = alphaAt(slot, activeNanos).coerceIn(0f, qualityAlphaCap())
            if (alpha > 0.001f) { out.active = true; out.alpha = alpha
                out.colorArgb = slot.colorArgb; out.centerAnchor = slot.centerAnchor
                lastAlpha = alpha; lastColorArgb = out.colorArgb }
            break
        }
    }

    /**
     * Returns the brightest slot's alpha rather than a sum, capped by quality. cancel uses it as
     * its default starting alpha.
     */
    fun sampleAlpha(activeNanos: Long): Float {
        var alpha = 0f
        for (slot in slots) if (slot.active && slot.instanceId == activeInstanceId) {
            alpha = max(alpha, alphaAt(slot, activeNanos))
        }
        return alpha.coerceIn(0f, qualityAlphaCap())
    }

    /**
     * Resets every per-run field of the slot. attached starts true, so the first sample caches the
     * anchor and sizes the slot before the preflight reads anchorLocalX/Y.
     */
    private fun arm(
        slot: Slot, instanceId: Long, startedAtNanos: Long,
        spec: HeroAtmosphereCueSpec, actionEndNanos: Long,
    ) {
        slot.active = true; slot.instanceId = instanceId; slot.cue = spec.cue
        slot.centerAnchor = spec.centerAnchor
        slot.widthFigureFraction = spec.widthFigureFraction.finitePositiveOr(1f)
        slot.heightFigureFraction = spec.heightFigureFraction.finitePositiveOr(1f)
        slot.widthUsesD = spec.widthUsesD
        // A spec color equal to HeroFxColors.gold is replaced by the cue's own colorArgb.
        slot.colorArgb = if (spec.colorArgb == HeroFxColors.gold) spec.cue.colorArgb else spec.colorArgb
        slot.startedAtNanos = startedAtNanos; slot.actionEndNanos = actionEndNanos
        slot.geometryEpoch = geometryEpoch; slot.attached = true; slot.safetyScale = 1f
        slot.layoutOffsetX = 0f; slot.layoutOffsetY = 0f
        slot.preflightRejected = false; slot.preflightResolved = false
        slot.cancelled = false; slot.anchorCached = false; slot.cancelDurationNanos = HandoffNanos; slot.handoffActive = false
    }

    /**
     * Maps the cached shell-space anchor through the body matrix (rotation/scale terms plus
     * translation) and adds the preflight layout offset. It then rebuilds the size from the visual
     * core rect times the fractions and safetyScale.
     */
    private fun updateAttachedGeometry(slot: Slot, geometry: HeroSceneGeometry, body: MutableHeroBodyTransform) {
        // anchorInShell is looked up once per arm and the cached value is reused on later frames.
        if (!slot.anchorCached) {
            val anchor = geometry.rig.anchorInShell(slot.centerAnchor)
            slot.anchorLocalX = anchor.x; slot.anchorLocalY = anchor.y; slot.anchorCached = true
        }
        geometry.writeBodyMatrix(body, bodyMatrix)
        slot.centerX = slot.anchorLocalX * bodyMatrix.m00 + slot.anchorLocalY * bodyMatrix.m01 + bodyMatrix.tx + slot.layoutOffsetX
        slot.centerY = slot.anchorLocalX * bodyMatrix.m10 + slot.anchorLocalY * bodyMatrix.m11 + bodyMatrix.ty + slot.layoutOffsetY
        val figureWidth = geometry.visualCoreRectPx.width
        val figureHeight = geometry.visualCoreRectPx.height
        val minimumFigureDimension = min(figureWidth, figureHeight)
        // widthUsesD sizes the width from the smaller figure side. For example, a 400x300 core
        // with fraction 0.5 gives 150 px instead of 200.
        slot.baseWidthPx = (if (slot.widthUsesD) minimumFigureDimension else figureWidth) *
            slot.widthFigureFraction.finitePositiveOr(1f)
        slot.baseHeightPx = figureHeight * slot.heightFigureFraction.finitePositiveOr(1f)
        slot.widthPx = slot.baseWidthPx * slot.safetyScale
        slot.heightPx = slot.baseHeightPx * slot.safetyScale
        // Stamps the track's own geometryEpoch, not the epoch value passed to sample.
        slot.geometryEpoch = geometryEpoch
    }

    /** Tries full and reduced scale, shifting the glow into the viewport clear of protected rects. */
    private fun resolveGlowPreflight(
        slot: Slot,
        geometry: HeroSceneGeometry,
        body: MutableHeroBodyTransform,
    ): Boolean {
        // figureScale converts shell pixels to figure-rect pixels. The canonical center is placed
        // within figureRectPx and does not use the body matrix.
        val figureScale = geometry.figureRectPx.width / geometry.rig.sourceShellSizePx
        val canonicalX = geometry.figureRectPx.left + slot.anchorLocalX * figureScale
        val canonicalY = geometry.figureRectPx.top + slot.anchorLocalY * figureScale
        val sourceCenter = geometry.rig.anchors.bodyCenterShellPx
        val sourceDx = slot.anchorLocalX - sourceCenter.x
        val sourceDy = slot.anchorLocalY - sourceCenter.y
        val dx = sourceDx * figureScale
        val dy = sourceDy * figureScale
        // Padding grows with the anchor's distance from the body center, plus a fixed margin
        // scaled by bodyScaleK and density. For example, dx 100, dy 0, K 1 and density 2 give a
        // half-width pad of 9 + 16 = 25 and a half-height pad of 13.2 + 24 = 37.2.
        val halfWidthExtent = abs(dx) * 0.09f + abs(dy) * 0.132f +
            geometry.bodyScaleK * 8f * geometry.density
        val halfHeightExtent = abs(dy) * 0.09f + abs(dx) * 0.132f +
            geometry.bodyScaleK * 12f * geometry.density
        val viewport = geometry.fxViewportPx
        val scales = floatArrayOf(1f, MinimumGlowScale)

        // Tries scale 1 and then MinimumGlowScale (0.85). A scale whose padded box cannot fit the
        // viewport on either axis is skipped.
        for (scale in scales) {
            slot.safetyScale = scale
            updateAttachedGeometry(slot, geometry, body)
            val halfWidth = slot.widthPx * 0.5f + halfWidthExtent
            val halfHeight = slot.heightPx * 0.5f + halfHeightExtent
            val minCenterX = viewport.left + halfWidth
            val maxCenterX = viewport.right - halfWidth
            val minCenterY = viewport.top + halfHeight
            val maxCenterY = viewport.bottom - halfHeight
            if (minCenterX > maxCenterX || minCenterY > maxCenterY) continue

            // Each offset is the shift that clamps the canonical center into the allowed range. It
            // is stored so that updateAttachedGeometry applies it on every later frame.
            slot.layoutOffsetX = canonicalX.coerceIn(minCenterX, maxCenterX) - canonicalX
            slot.layoutOffsetY = canonicalY.coerceIn(minCenterY, maxCenterY) - canonicalY
            slot.centerX = canonicalX + slot.layoutOffsetX
            slot.centerY = canonicalY + slot.layoutOffsetY
            // safeGlow tests this padded box, not the drawn size. The updateAttachedGeometry call
            // that follows restores the unpadded size and the body-mapped center.
            slot.widthPx = halfWidth * 2f
            slot.heightPx = halfHeight * 2f

            val safe = safeGlow(slot, geometry)
            updateAttachedGeometry(slot, geometry, body)
            if (safe) return true
        }

        // On failure the scale is reset, while the last tried layout offset remains. The caller
        // clears the slot after a rejection.
        slot.safetyScale = 1f
        return false
    }

    /**
     * Rejects a box with any non-finite edge, any edge outside the viewport, or any overlap with a
     * protected rect. Strict comparisons let a box that only touches a protected edge pass.
     */
    private fun safeGlow(slot: Slot, geometry: HeroSceneGeometry): Boolean {
        val halfWidth = slot.widthPx * 0.5f; val halfHeight = slot.heightPx * 0.5f
        val left = slot.centerX - halfWidth; val top = slot.centerY - halfHeight
        val right = slot.centerX + halfWidth; val bottom = slot.centerY + halfHeight
        if (!left.isFinite() || !top.isFinite() || !right.isFinite() || !bottom.isFinite()) return false
        val viewport = geometry.fxViewportPx
        if (left < viewport.left || top < viewport.top || right > viewport.right || bottom > viewport.bottom) return false
        for (index in 0 until geometry.protectedRectCount) {
            val protected = geometry.protectedRectAt(index)
            if (left < protected.right && right > protected.left && top < protected.bottom && bottom > protected.top) return false
        }
        return true
    }

    /**
     * An uncancelled slot goes dark at actionEndNanos regardless of where its cue is.
     */
    private fun alphaAt(slot: Slot, activeNanos: Long): Float { if (!slot.active) return 0f
        if (!slot.cancelled && activeNanos >= slot.actionEndNanos) return 0f
        // During a cancel, alpha is the lower of the natural curve and the start alpha weighted by
        // 1 - sCurve(progress), so a cue that is already fading on its own is never lifted.
        if (slot.cancelled) {
            val naturalAlpha = naturalAlphaAt(slot, activeNanos)
            val progress = ((activeNanos - slot.cancelStartedAtNanos).toFloat() /
                slot.cancelDurationNanos).coerceIn(0f, 1f)
            return min(naturalAlpha, slot.cancelStartAlpha * (1f - HeroMotionMath.sCurve(progress)))
        }
        val cue = slot.cue ?: return 0f
        val naturalAlpha = atmosphereAlpha(cue, activeNanos - slot.startedAtNanos).coerceAtMost(qualityAlphaCap())
        if (!slot.handoffActive || naturalAlpha <= 0f) return naturalAlpha
        val progress = ((activeNanos - slot.handoffStartedAtNanos).toFloat() / HandoffNanos).coerceIn(0f, 1f)
        return HeroMotionMath.smoothLerp(slot.handoffStartAlpha, naturalAlpha, progress)
    }

    /**
     * Same curve as the uncancelled path but without handoff blending, used as the ceiling for
     * cancel fades.
     */
    private fun naturalAlphaAt(slot: Slot, activeNanos: Long): Float {
        val cue = slot.cue ?: return 0f
        if (activeNanos >= slot.actionEndNanos) return 0f
        return atmosphereAlpha(cue, activeNanos - slot.startedAtNanos).coerceAtMost(qualityAlphaCap())
    }

    /**
     * Piecewise curve over the time since start: 0 before startNanos, smoothLerp up to peakAlpha
     * by peakNanos, a hold until holdEndNanos, then smoothLerp down to 0 by endNanos. For example,
     * with start 0 and peak 200 ms, the rise at 100 ms uses progress 0.5.
     */
    private fun atmosphereAlpha(cue: HeroAtmosphereCue, elapsedNanos: Long): Float {
        if (elapsedNanos < cue.startNanos) return 0f

        val alpha = if (elapsedNanos < cue.peakNanos) {
            // The divisor is clamped to at least 1 ns, so equal phase bounds cannot divide by
            // zero.
            val phaseProgress =
                (elapsedNanos - cue.startNanos).toFloat() /
                    (cue.peakNanos - cue.startNanos).coerceAtLeast(1L)

            HeroMotionMath.smoothLerp(
                0f,
                cue.peakAlpha,
                phaseProgress,
            )
        } else if (elapsedNanos < cue.holdEndNanos) {
            cue.peakAlpha
        } else if (elapsedNanos < cue.endNanos) {
            val phaseProgress =
                (elapsedNanos - cue.holdEndNanos).toFloat() /
                    (cue.endNanos - cue.holdEndNanos).coerceAtLeast(1L)

            HeroMotionMath.smoothLerp(
                cue.peakAlpha,
                0f,
                phaseProgress,
            )
        } else {
            0f
        }

        // The final clamp uses MaxPerGlowAlpha whatever the quality. Low's tighter cap is applied
        // by the callers.
        return alpha.coerceIn(0f, MaxPerGlowAlpha)
    }

    private fun capacityFor(value: HeroQuality) = if (value == HeroQuality.Low) LowCapacity else StandardCapacity
    private fun qualityAlphaCap() = if (quality == HeroQuality.Low) MaxLowAlpha else MaxPerGlowAlpha
    /**
     * The fade lasts as long as the time left before the cue would end on its own, clamped to 1
     * ns..HandoffNanos. For example, 50 ms left gives 50 ms, 500 ms left gives 120 ms, and an end
     * already passed gives 1 ns.
     */
    private fun cancellationDuration(slot: Slot, activeNanos: Long): Long {
        val cue = slot.cue
        val naturalEnd = if (cue == null) {
            slot.actionEndNanos
        } else {
            min(slot.startedAtNanos + cue.endNanos, slot.actionEndNanos)
        }
        // With no cue and an unbounded action end there is no natural end, so the full
        // HandoffNanos is used.
        if (naturalEnd == Long.MAX_VALUE) return HandoffNanos
        return (naturalEnd - activeNanos).coerceIn(1L, HandoffNanos)
    }

    /**
     * Mutable per-glow state reused across starts. clear restores the same values the constructor
     * sets.
     */
    private class Slot {
        var active = false; var instanceId = 0L; var cue: HeroAtmosphereCue? = null
        var centerAnchor = HeroAnchor.BodyCenter; var widthFigureFraction = 1f
        var heightFigureFraction = 1f; var widthUsesD = false
        var colorArgb = 0xFFFFD05C.toInt(); var startedAtNanos = 0L
        var actionEndNanos = Long.MAX_VALUE; var geometryEpoch = 0L
        var attached = true; var centerX = 0f; var centerY = 0f
        var baseWidthPx = 0f; var baseHeightPx = 0f; var widthPx = 0f; var heightPx = 0f
        var safetyScale = 1f; var layoutOffsetX = 0f; var layoutOffsetY = 0f
        var preflightRejected = false; var preflightResolved = false
        var cancelled = false; var cancelStartedAtNanos = 0L; var cancelStartAlpha = 0f
        var cancelDurationNanos = HandoffNanos
        var anchorLocalX = 0f; var anchorLocalY = 0f; var anchorCached = false
        var handoffActive = false; var handoffStartedAtNanos = 0L; var handoffStartAlpha = 0f

        fun clear() { active = false; instanceId = 0L; cue = null; centerAnchor = HeroAnchor.BodyCenter
            widthFigureFraction = 1f; heightFigureFraction = 1f; widthUsesD = false; colorArgb = 0xFFFFD05C.toInt()
            startedAtNanos = 0L; actionEndNanos = Long.MAX_VALUE; geometryEpoch = 0L; attached = true
            centerX = 0f; centerY = 0f; baseWidthPx = 0f; baseHeightPx = 0f; widthPx = 0f; heightPx = 0f
            safetyScale = 1f; layoutOffsetX = 0f; layoutOffsetY = 0f
            preflightRejected = false; preflightResolved = false
            cancelled = false; cancelStartedAtNanos = 0L; cancelStartAlpha = 0f; cancelDurationNanos = HandoffNanos
            anchorLocalX = 0f; anchorLocalY = 0f; anchorCached = false
            handoffActive = false; handoffStartedAtNanos = 0L; handoffStartAlpha = 0f }
    }

    /**
     * Alpha limits are fractions of full opacity, and HandoffNanos is 120 ms.
     */
    companion object {
        const val StandardCapacity = 2
        const val LowCapacity = 1
        const val MaxPerGlowAlpha = 0.1f
        const val MaxCombinedAlpha = 0.12f
        const val MaxLowAlpha = 0.04f
        const val HandoffNanos = 120_000_000L
        const val CancelFadeNanos = HandoffNanos
        private const val MinimumGlowScale = 0.85f
    }
}
