/*
 * Lays out a hero scene in pixels around a figure rectangle. It derives a visual core from the
 * rig's shell alpha bounds, pads it into a particle viewport clipped to the scene edge, and builds
 * a face exclusion zone and outset protected UI rects. Per frame, callers fill a body matrix with
 * writeBodyMatrix and map anchors, velocities or face bounds through it into caller-owned mutable
 * outputs. Particle checks test points or bounds against the viewport, the protected rects and,
 * for non-Back depths, the face zone. geometryEpoch and heroCoordinateSpaceChanged let holders
 * detect a changed coordinate space.
 */
package com.pelvania.mobile.home.hero

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Every layout value is fixed at construction and is computed in declaration order, so a property
 * may only read properties declared above it. geometryEpoch, for example, must stay below
 * protectedRects.
 */
class HeroSceneGeometry(
    val sceneWidthPx: Int,
    val sceneHeightPx: Int,
    density: Float,
    val figureRectPx: HeroRect,
    val rig: HeroFaceRig = HeroFaceRig.default,
    protectedUiRectsPx: List<HeroRect> = emptyList(),
) {
    /**
     * Shell-space anchor positions are cached by enum ordinal, so the per-frame anchor lookups
     * index an array instead of asking the rig again.
     */
    private val anchorsInShell = Array(HeroAnchor.entries.size) { index ->
        rig.anchorInShell(HeroAnchor.entries[index])
    }

    // Non-finite or non-positive densities fall back to 1.
    val density: Float = if (density.isFinite() && density > 0f) density else 1f

    val sceneRectPx = HeroRect(
        left = 0f,
        top = 0f,
        right = sceneWidthPx.toFloat(),
        bottom = sceneHeightPx.toFloat(),
    )

    val visualCoreRectPx = offsetFromFigure(
        rig.shellSourceRectToFigurePx(
            rect = rig.shellCoreAlphaBoundsPx,
            figureSizePx = figureRectPx.width,
        ),
    )

    /**
     * Initializers use this.density because the bare name here is the raw constructor parameter,
     * not the sanitized property.
     */
    val visualCoreWidthDp = visualCoreRectPx.width / this.density
    val visualCoreHeightDp = visualCoreRectPx.height / this.density
    /**
     * ddp is the smaller core side in dp. For a 660x600 px core at density 3 it is min(220, 200) =
     * 200, so dpx = 600 and bodyScaleK = 200/220 ≈ 0.91, inside [0.8, 1.25].
     */
    val ddp = min(visualCoreWidthDp, visualCoreHeightDp).coerceAtLeast(0f)
    val dpx = ddp * this.density
    val bodyScaleK = (ddp / BodyReferenceDdp).coerceIn(BodyMinScale, BodyMaxScale)

    /**
     * With ddp = 200 the reserves come out as side 50 dp, top 60 dp and bottom 28 dp, each within
     * its clamp.
     */
    val sideReserveDp = sizeDp(0.25f, 40f, 72f)
    val topReserveDp = sizeDp(0.30f, 48f, 84f)
    val bottomReserveDp = sizeDp(0.14f, 24f, 40f)

    val faceRectPx = offsetFromFigure(rig.faceLayerRectInFigurePx(figureRectPx.width))
    val blackScreenRectPx = offsetFromFigure(rig.screenClipInFigurePx(figureRectPx.width))
    /**
     * If the padded core lies wholly outside the inset scene, intersect collapses the viewport to
     * a zero-area rect at the overlap's left/top.
     */
    val fxViewportPx = intersect(
        sceneRectPx.inset(SceneEdgeSafetyDp * this.density),
        expandedFxViewport(),
    )
    /**
     * This rect is the untransformed screen clip grown by 8 dp. writeFaceExclusionScenePx produces
     * the body-transformed equivalent.
     */
    val faceExclusionPx = HeroRect(
        left = blackScreenRectPx.left - FaceExclusionOutsetDp * this.density,
        top = blackScreenRectPx.top - FaceExclusionOutsetDp * this.density,
        right = blackScreenRectPx.right + FaceExclusionOutsetDp * this.density,
        bottom = blackScreenRectPx.bottom + FaceExclusionOutsetDp * this.density,
    )
    /**
     * Each protected rect is grown by 8 dp and then clipped to the scene, so rects partly
     * off-screen shrink and fully off-screen ones collapse.
     */
    private val protectedRects = Array(protectedUiRectsPx.size) { index ->
        val rect = protectedUiRectsPx[index]
        val outset = ProtectedOutsetDp * this.density
        intersect(
            sceneRectPx,
            HeroRect(
                left = rect.left - outset,
                top = rect.top - outset,
                right = rect.right + outset,
                bottom = rect.bottom + outset,
            ),
        )
    }

    val protectedRectCount: Int
        get() = protectedRects.size

    fun protectedRectAt(index: Int): HeroRect = protectedRects[index]

    val geometryEpoch: Long = computeGeometryEpoch()

    /**
     * Both outputs are fully overwritten. For an identity body (0°, scale 1, no translation) the
     * result is m00 = m11 = shellScale, m01 = m10 = 0 and tx = figureRectPx.left, so a shell point
     * p lands at figure origin + p·shellScale.
     */
    fun writeBodyMatrix(
        body: MutableHeroBodyTransform,
        out: MutableHeroBodyMatrix,
    ) {
        // Figure width alone sets the shell scale for both axes.
        val shellScale = figureRectPx.width / rig.sourceShellSizePx
        val pivot = anchorsInShell[HeroAnchor.BodyCenter.ordinal]
        val rotation = Math.toRadians(body.rotationDegrees.finiteOr(0f).toDouble())
        val cosine = cos(rotation).toFloat()
        val sine = sin(rotation).toFloat()
        val sx = body.scaleX.finiteScale() * shellScale
        val sy = body.scaleY.finiteScale() * shellScale

        out.m00 = cosine * sx
        out.m01 = -sine * sy
        out.m10 = sine * sx
        out.m11 = cosine * sy
        // Subtracting the transformed pivot keeps BodyCenter at its rest position under rotation
        // and scale, so only the dp translation moves it.
        out.tx = figureRectPx.left +
            body.translationXDp.finiteOr(0f) * density +
            pivot.x * shellScale -
            (out.m00 * pivot.x + out.m01 * pivot.y)
        out.ty = figureRectPx.top +
            body.translationYDp.finiteOr(0f) * density +
            pivot.y * shellScale -
            (out.m10 * pivot.x + out.m11 * pivot.y)
    }

    /**
     * Builds the axis-aligned box of the rotated screen clip from its centre and the summed
     * absolute matrix terms. At 90° m00 is 0 and |m01| is the y scale, so the half-height drives
     * the x extent.
     */
    fun writeFaceExclusionScenePx(
        matrix: MutableHeroBodyMatrix,
        out: MutableHeroBoundsPx,
    ) {
        val rect = rig.screenClipInShellPx
        val localX = (rect.left + rect.right) * 0.5f
        val localY = (rect.top + rect.bottom) * 0.5f
        val halfWidth = rect.width * 0.5f
        val halfHeight = rect.height * 0.5f
        val centerX = matrix.m00 * localX + matrix.m01 * localY + matrix.tx
        val centerY = matrix.m10 * localX + matrix.m11 * localY + matrix.ty
        val extentX = abs(matrix.m00) * halfWidth + abs(matrix.m01) * halfHeight
        val extentY = abs(matrix.m10) * halfWidth + abs(matrix.m11) * halfHeight
        val outset = FaceExclusionOutsetDp * density

        out.left = centerX - extentX - outset
        out.right = centerX + extentX + outset
        out.top = centerY - extentY - outset
        out.bottom = centerY + extentY + outset
    }

    /**
     * Allocates a fresh matrix and point on every call; the write* variants take reusable outputs
     * instead.
     */
    fun transformShellLocal(
        local: HeroPoint,
        body: MutableHeroBodyTransform,
    ): HeroPoint {
        val matrix = MutableHeroBodyMatrix()
        val point = MutableHeroPointPx()
        writeBodyMatrix(body, matrix)
        matrix.mapShellPoint(local, point)
        return HeroPoint(point.x, point.y)
    }

    /**
     * Uses orbit phase 0, so the Crown orbit starts from the +x side of its ellipse.
     */
    fun anchorScenePx(
        anchor: HeroAnchor,
        body: MutableHeroBodyTransform,
        atOrbitUnit: Float = 0f,
    ): HeroPoint {
        val matrix = MutableHeroBodyMatrix()
        val point = MutableHeroPointPx()
        writeBodyMatrix(body, matrix)
        writeAnchorScenePx(
            anchor = anchor,
            matrix = matrix,
            out = point,
            atOrbitUnit = atOrbitUnit,
            orbitPhaseTurns = 0f,
        )
        return HeroPoint(point.x, point.y)
    }

    fun writeAnchorScenePx(
        anchor: HeroAnchor,
        matrix: MutableHeroBodyMatrix,
        out: MutableHeroPointPx,
        atOrbitUnit: Float = 0f,
        orbitPhaseTurns: Float = 0f,
    ) {
        val shell = anchorsInShell[anchor.ordinal]
        matrix.mapShellPoint(shell, out)
        // The orbit is added in scene space after mapping, so body rotation and scale do not
        // affect it. With phase 0 and an S-curve value of 0.5 the angle is 0.325 turn (about
        // 117°), giving an offset of about (-8.2, 4.5) dp.
        if (anchor == HeroAnchor.Crown && atOrbitUnit > 0f) {
            val progress = HeroMotionMath.sCurve(atOrbitUnit)
            val angle = (orbitPhaseTurns + progress * 0.65f) * 6.2831855f
            out.set(
                out.x + OrbitRadiusXDp * density * cos(angle.toDouble()).toFloat(),
                out.y + OrbitRadiusYDp * density * sin(angle.toDouble()).toFloat(),
            )
        }
    }

    /**
     * Only rotation and body scale apply, because translation does not act on a direction. The
     * shell-to-figure scale is not applied either.
     */
    fun writeSceneVectorDpPerSecond(
        xDpPerSecond: Float,
        yDpPerSecond: Float,
        body: MutableHeroBodyTransform,
        out: MutableHeroVectorPx,
    ) {
        val rotation = Math.toRadians(body.rotationDegrees.finiteOr(0f).toDouble())
        val cosine = cos(rotation).toFloat()
        val sine = sin(rotation).toFloat()
        val localX = xDpPerSecond * density * body.scaleX.finiteScale()
        val localY = yDpPerSecond * density * body.scaleY.finiteScale()

        out.set(
            x = cosine * localX - sine * localY,
            y = sine * localX + cosine * localY,
        )
    }

    /**
     * The matrix and point arguments are scratch space and are overwritten. Anchors are sampled
     * without the Crown orbit offset.
     */
    fun writeAnchorVelocityScenePx(
        anchor: HeroAnchor,
        currentBody: MutableHeroBodyTransform,
        previousBody: MutableHeroBodyTransform,
        sampleIntervalNanos: Long,
        currentMatrix: MutableHeroBodyMatrix,
        previousMatrix: MutableHeroBodyMatrix,
        currentPoint: MutableHeroPointPx,
        previousPoint: MutableHeroPointPx,
        out: MutableHeroVectorPx,
    ) {
        // A zero or negative interval yields a zero vector rather than dividing by it.
        if (sampleIntervalNanos <= 0L) {
            out.set(0f, 0f)
            return
        }

        writeBodyMatrix(currentBody, currentMatrix)
        writeAnchorScenePx(anchor, currentMatrix, currentPoint)
        writeBodyMatrix(previousBody, previousMatrix)
        writeAnchorScenePx(anchor, previousMatrix, previousPoint)

        // For example, 16,666,667 ns is about 0.0167 s, so a 10 px move gives roughly 600 px/s.
        val seconds = sampleIntervalNanos / 1_000_000_000f
        out.set(
            x = (currentPoint.x - previousPoint.x) / seconds,
            y = (currentPoint.y - previousPoint.y) / seconds,
        )
    }

    fun isSafeForParticle(
        point: HeroPoint,
        depth: HeroParticleDepth,
    ): Boolean {
        return isSafeForParticle(point.x, point.y, depth)
    }

    /**
     * Edges count as inside for every test. Back-depth particles may overlap the static face zone,
     * but every other depth is kept out.
     */
    fun isSafeForParticle(
        x: Float,
        y: Float,
        depth: HeroParticleDepth,
    ): Boolean {
        if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) return false
        if (!contains(fxViewportPx, x, y)) return false
        for (index in protectedRects.indices) {
            if (contains(protectedRects[index], x, y)) return false
        }
        return depth == HeroParticleDepth.Back || !contains(faceExclusionPx, x, y)
    }

    /**
     * Bounds must fit entirely inside the viewport yet merely touch no protected rect. Inverted or
     * non-finite bounds are rejected first.
     */
    fun isSafeForParticleBounds(
        bounds: HeroRect,
        depth: HeroParticleDepth,
    ): Boolean {
        if (!bounds.isFiniteRect()) return false
        if (bounds.left < fxViewportPx.left || bounds.top < fxViewportPx.top ||
            bounds.right > fxViewportPx.right || bounds.bottom > fxViewportPx.bottom
        ) {
            return false
        }
        for (index in protectedRects.indices) {
            if (bounds.intersects(protectedRects[index])) return false
        }
        return depth == HeroParticleDepth.Back || !bounds.intersects(faceExclusionPx)
    }

    fun preflightFxBounds(
        bounds: HeroRect,
        depth: HeroParticleDepth,
    ): Boolean = isSafeForParticleBounds(bounds, depth)

    /**
     * A negative or non-finite ratio becomes 0 and so returns lo. If hi is below lo it is raised
     * to lo, so the result is never below lo or negative.
     */
    fun sizeDp(
        relativeToCore: Float,
        loDp: Float,
        hiDp: Float,
    ): Float {
        val ratio = if (relativeToCore.isFinite() && relativeToCore >= 0f) relativeToCore else 0f
        val lo = loDp.coerceAtLeast(0f)
        val hi = hiDp.coerceAtLeast(lo)
        return (ratio * ddp).coerceIn(lo, hi)
    }

    private fun expandedFxViewport(): HeroRect {
        return HeroRect(
            left = visualCoreRectPx.left - sideReserveDp * density,
            top = visualCoreRectPx.top - topReserveDp * density,
            right = visualCoreRectPx.right + sideReserveDp * density,
            bottom = visualCoreRectPx.bottom + bottomReserveDp * density,
        )
    }

    /**
     * Converts a figure-local rect to scene pixels by adding the figure's top-left corner.
     */
    private fun offsetFromFigure(rect: HeroRect): HeroRect {
        return HeroRect(
            left = figureRectPx.left + rect.left,
            top = figureRectPx.top + rect.top,
            right = figureRectPx.left + rect.right,
            bottom = figureRectPx.top + rect.bottom,
        )
    }

    private fun intersect(
        a: HeroRect,
        b: HeroRect,
    ): HeroRect {
        return HeroRect(
            left = max(a.left, b.left),
            top = max(a.top, b.top),
            right = min(a.right, b.right),
            bottom = min(a.bottom, b.bottom),
        ).normalized()
    }

    /**
     * If either axis is inverted, both axes collapse to a zero-size rect at left/top.
     */
    private fun HeroRect.normalized(): HeroRect {
        if (right >= left && bottom >= top) return this
        return HeroRect(left, top, left, top)
    }

    private fun contains(
        rect: HeroRect,
        x: Float,
        y: Float,
    ): Boolean {
        return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom
    }

    // Multiplicative hash over every input that defines the coordinate space.
    private fun computeGeometryEpoch(): Long {
        // Each mixed value is XORed in as a sign-extended Long and then multiplied, wrapping on
        // overflow. Float fields enter by their raw bits, so 0f and -0f hash differently.
        var hash = GeometryEpochSeed
        fun mixInt(value: Int) {
            hash = (hash xor value.toLong()) * GeometryEpochPrime
        }

        mixInt(sceneWidthPx)
        mixInt(sceneHeightPx)
        mixInt(density.toRawBits())
        mixInt(figureRectPx.left.toRawBits())
        mixInt(figureRectPx.top.toRawBits())
        mixInt(figureRectPx.right.toRawBits())
        mixInt(figureRectPx.bottom.toRawBits())
        mixInt(rig.hashCode())
        mixInt(rig.sourceShellSizePx)
        mixInt(rig.shellCoreAlphaBoundsPx.left.toRawBits())
        mixInt(rig.shellCoreAlphaBoundsPx.top.toRawBits())
        mixInt(rig.shellCoreAlphaBoundsPx.right.toRawBits())
        mixInt(rig.shellCoreAlphaBoundsPx.bottom.toRawBits())
        repeat(protectedRects.size) { index ->
            val rect = protectedRects[index]
            mixInt(rect.left.toRawBits())
            mixInt(rect.top.toRawBits())
            mixInt(rect.right.toRawBits())
            mixInt(rect.bottom.toRawBits())
        }
        return hash
    }

    private companion object {
        /**
         * Every Dp constant is multiplied by the sanitized density before use.
         */
        const val BodyReferenceDdp = 220f
        const val BodyMinScale = 0.8f
        const val BodyMaxScale = 1.25f
        const val SceneEdgeSafetyDp = 4f
        const val FaceExclusionOutsetDp = 8f
        const val ProtectedOutsetDp = 8f
        const val OrbitRadiusXDp = 18f
        const val OrbitRadiusYDp = 5f
        const val GeometryEpochSeed = -3_750_763_034_606_185_751L
        const val GeometryEpochPrime = 1_099_511_628_211L
    }
}

/**
 * A null on exactly one side counts as a change, and both null counts as none. Otherwise the epoch
 * also catches differences in protected rects and the rig's core bounds.
 */
fun heroCoordinateSpaceChanged(
    previous: HeroSceneGeometry?,
    next: HeroSceneGeometry?,
): Boolean {
    if (previous == null || next == null) return previous != next
    return previous.sceneWidthPx != next.sceneWidthPx ||
        previous.sceneHeightPx != next.sceneHeightPx ||
        previous.density != next.density ||
        previous.figureRectPx != next.figureRectPx ||
        previous.rig != next.rig ||
        previous.geometryEpoch != next.geometryEpoch
}

private fun Float.finiteOr(fallback: Float): Float {
    return if (isFinite()) this else fallback
}

/**
 * A zero, negative or non-finite scale becomes 1, so a degenerate scale cannot collapse the
 * matrix.
 */
private fun Float.finiteScale(): Float {
    return if (isFinite() && this > 0f) this else 1f
}

/**
 * Besides finiteness, this requires right ≥ left and bottom ≥ top, so inverted bounds fail.
 */
private fun HeroRect.isFiniteRect(): Boolean {
    return left.isFinite() && top.isFinite() && right.isFinite() && bottom.isFinite() &&
        right >= left && bottom >= top
}
