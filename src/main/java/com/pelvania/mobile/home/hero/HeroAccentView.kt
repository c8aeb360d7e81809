/*
 * Draws stroked accent shapes (arcs, rings, brackets, outlines) for a single particle depth layer
 * of the hero area. configureGeometry turns the fx viewport and the protected UI rectangles into
 * view-local clip rectangles by subtracting the fx origin. submitFrame copies the eligible accents
 * of a frame into a fixed pool of reusable slots, reserving primitives from an optional shared
 * budget. onDraw then clips the canvas and strokes each kept slot. Filtering and epoch checks in
 * submitFrame use whatever geometry was last configured, and the face bounds it writes are read by
 * onDraw.
 */
package com.pelvania.mobile.home.hero

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * The depth passed in selects which segments and points of each accent this view draws and whether
 * the face area is cut out.
 */
class HeroAccentView @JvmOverloads constructor(
    context: Context,
    private val depth: HeroParticleDepth,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    /**
     * When null, accents are limited only by the slot pool; otherwise each kept accent must first
     * reserve its primitive count here.
     */
    private var drawBudget: HeroFxDrawBudgetState? = null

    private var geometry = HeroRendererGeometry.Resolved.Empty
    /**
     * Protected UI rects in view-local coordinates, clipped out on every draw.
     */
    private var protectedClipRects: Array<RectF> = emptyArray()
    /**
     * Scene coordinates of this view's top-left corner, subtracted from scene positions to get
     * local ones.
     */
    private var fxOriginX = 0f
    private var fxOriginY = 0f
    private var fxQuality = HeroQuality.Standard
    private var accentCount = 0
    /**
     * Fixed pool of eight slots; once all are filled, any further accents in the frame are
     * ignored.
     */
    private val accents = Array(8) { DrawAccent() }
    /**
     * Face exclusion box in scene pixels, refreshed per frame and cut out only by the front layer.
     */
    private val currentFaceBounds = MutableHeroBoundsPx()
    private val currentBodyMatrix = MutableHeroBodyMatrix()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val fxClipRect = RectF()
    private val accentPath = Path()

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Makes sure onDraw is called even though the view has no background.
        setWillNotDraw(false)
    }

    fun setDrawBudget(budget: HeroFxDrawBudgetState?) {
        drawBudget = budget
    }

    fun configureGeometry(resolved: HeroRendererGeometry.Resolved) {
        geometry = resolved
        val fxLayout = resolved.boundedFxViewportLayout()
        fxOriginX = fxLayout.originX
        fxOriginY = fxLayout.originY
        fxClipRect.set(
            resolved.fxViewport.left - fxOriginX,
            resolved.fxViewport.top - fxOriginY,
            resolved.fxViewport.right - fxOriginX,
            resolved.fxViewport.bottom - fxOriginY,
        )
        // The existing RectF objects are reused and only reallocated when the number of protected
        // rects changes.
        if (protectedClipRects.size != resolved.protectedUiRects.size) {
            protectedClipRects = Array(resolved.protectedUiRects.size) { RectF() }
        }
        resolved.protectedUiRects.indices.forEach { index ->
            val rect = resolved.protectedUiRects[index]
            protectedClipRects[index].set(
                rect.left - fxOriginX,
                rect.top - fxOriginY,
                rect.right - fxOriginX,
                rect.bottom - fxOriginY,
            )
        }
        invalidate()
    }

    fun submitFrame(frame: MutableHeroFrame) {
        // Remembered so that a frame going from some accents to none still invalidates once and
        // erases the old strokes.
        val hadAccents = accentCount > 0
        fxQuality = frame.fxQuality
        val currentProjection = geometry.sourceGeometry
        // Without a projection, the face bounds keep their previous values.
        if (currentProjection != null) {
            currentProjection.writeBodyMatrix(frame.body, currentBodyMatrix)
            currentProjection.writeFaceExclusionScenePx(
                matrix = currentBodyMatrix,
                out = currentFaceBounds,
            )
        }
        // Accents belong only to the HeroV3 mode; any other mode empties the pool.
        if (frame.renderMode != HeroRenderMode.HeroV3) {
            if (hadAccents) {
                accentCount = 0
                invalidate()
            }
            return
        }
        accentCount = 0
        val liveAccentBudget = accents.size
        // The count is clamped to the source array, so a count of 12 with 10 entries reads 10.
        repeat(frame.accents.count.coerceIn(0, frame.accents.accents.size)) { index ->
            if (accentCount >= liveAccentBudget) return@repeat
            val source = frame.accents.accents[index]
            // Rejected sources do not use a slot, because accentCount is not advanced.
            if (!source.active || source.alpha <= 0f || !source.geometryEpochMatches(geometry)) return@repeat
            val accent = accents[accentCount]
            // The slot is filled before validation because the checks read the copied data; if the
            // accent is rejected, the next candidate overwrites the same slot.
            accent.copyFrom(source)
            val primitiveCount = HeroAccentPrimitiveBudget.forDepth(
                kind = accent.kind,
                pointCount = accent.pointCount,
                segmentCount = accent.segmentCount,
                segmentStarts = accent.segmentStarts,
                segmentEnds = accent.segmentEnds,
                segmentDepth = accent.segmentDepth,
                depth = depth,
                quality = fxQuality,
            )
            if (accent.hasDepth(depth) && primitiveCount > 0 && allowsBounds(accent)) {
                val currentBudget = drawBudget
                // The reservation happens only after every other check passes, so rejected accents
                // spend no budget; a failed reservation drops the accent.
                if (currentBudget == null || currentBudget.tryReserve(primitiveCount)) {
                    accentCount++
                }
            }
        }
        // Invalidates when there is something to draw or something to erase.
        if (accentCount > 0 || hadAccents) invalidate()
    }

    fun clear() {
        if (accentCount == 0) return
        accentCount = 0
        invalidate()
    }

    /**
     * Clips in order: the fx viewport, then (front layer only) the face, then each protected UI
     * rect, before switching to scene coordinates.
     */
    override fun onDraw(canvas: Canvas) {
        if (accentCount == 0) return
        val saved = canvas.save()
        canvas.clipRect(fxClipRect)
        // Front accents must not cover the face, so its box is removed from the drawable area.
        if (depth == HeroParticleDepth.Front) {
            canvas.clipOutRect(
                currentFaceBounds.left - fxOriginX,
                currentFaceBounds.top - fxOriginY,
                currentFaceBounds.right - fxOriginX,
                currentFaceBounds.bottom - fxOriginY,
            )
        }
        protectedClipRects.forEach { rect -> canvas.clipOutRect(rect) }
        // Accent points are in scene pixels, and this translation maps them onto the view.
        canvas.translate(-fxOriginX, -fxOriginY)
        repeat(accentCount) { index ->
            drawAccent(canvas, accents[index])
        }
        // Resets the alpha that drawAccent set for the last accent.
        paint.alpha = 255
        canvas.restoreToCount(saved)
    }

    private fun drawAccent(canvas: Canvas, accent: DrawAccent) {
        // A non-finite or non-positive width falls back to 2×density; any other width is clamped
        // to 1.2–8×density. With density 3, a width of 30 becomes 24 and NaN becomes 6.
        val sourceLineWidth = accent.lineWidthPx
            .takeIf { value -> value.isFinite() && value > 0f }
        val lineWidth = sourceLineWidth
            ?.coerceIn(geometry.density * 1.2f, geometry.density * 8f)
            ?: (geometry.density * 2f)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = lineWidth
        paint.color = accent.colorArgb
        // Alpha is capped at .55, which gives at most 140 of 255. An alpha of 1 gives 140 and an
        // alpha of 0.2 gives 51.
        paint.alpha = (accent.alpha.coerceIn(0f, .55f) * 255f).toInt().coerceIn(0, 140)
        accentPath.rewind()
        val hasGeometry = buildAccentPath(accent, accentPath)
        if (hasGeometry) canvas.drawPath(accentPath, paint)
    }

    /**
     * Chooses the shape builder for each kind. Every branch reports whether any geometry was
     * appended, so an empty path is never drawn.
     */
    private fun buildAccentPath(accent: DrawAccent, path: Path): Boolean = when (accent.kind) {
        HeroAccentKind.SmileArc,
        HeroAccentKind.ShockRing -> {
            appendSegments(path, accent, smooth = true)
            !path.isEmpty
        }
        HeroAccentKind.BreathRipple -> {
            appendSmoothSegments(path, accent, closed = true)
            !path.isEmpty
        }
        HeroAccentKind.CrownRays -> {
            appendSegments(path, accent, smooth = false)
            !path.isEmpty
        }
        HeroAccentKind.ShyBrackets -> {
            appendBracketSegments(path, accent)
            !path.isEmpty
        }
        HeroAccentKind.HuffArcs -> {
            appendBracketSegments(path, accent)
            !path.isEmpty
        }
        HeroAccentKind.FlusterBrackets -> {
            appendBracketSegments(path, accent)
            !path.isEmpty
        }
        HeroAccentKind.HeartOutline -> {
            appendSmoothSegments(path, accent, closed = true)
            !path.isEmpty
        }
        HeroAccentKind.CometArc,
        HeroAccentKind.OrbitArc -> {
            appendSmoothSegments(path, accent, closed = false)
            !path.isEmpty
        }
    }

    private fun appendSmoothSegments(path: Path, accent: DrawAccent, closed: Boolean) {
        appendSegments(path, accent, smooth = true)
        // Closes the last contour back to its starting point, which gives ripples and hearts a
        // closed outline.
        if (closed && accent.segmentCount > 0) path.close()
    }

    private fun appendSegments(path: Path, accent: DrawAccent, smooth: Boolean) {
        for (segment in 0 until accent.segmentCount) {
            // Only segments tagged with this view's depth are drawn, which lets one accent split
            // across the back and front layers.
            if (accent.segmentDepth[segment] != depth.ordinal) continue
            appendOneSegment(path, accent, segment, smooth)
        }
    }

    private fun appendOneSegment(
        path: Path,
        accent: DrawAccent,
        segment: Int,
        smooth: Boolean,
    ) {
        // Indices are clamped into the copied points, so a bad start or end cannot read past
        // pointCount.
        val start = accent.segmentStarts[segment].coerceIn(0, accent.pointCount)
        val end = accent.segmentEnds[segment].coerceIn(start, accent.pointCount)
        val contourCount = end - start
        // A contour needs at least two points to produce a visible stroke.
        if (contourCount < 2) return
        val targetCount = HeroAccentPrimitiveBudget.segmentTarget(
            kind = accent.kind,
            pointCount = accent.pointCount,
            segmentCount = accent.segmentCount,
            segmentStarts = accent.segmentStarts,
            segmentEnds = accent.segmentEnds,
            segmentDepth = accent.segmentDepth,
            segmentIndex = segment,
            quality = fxQuality,
        )
        if (targetCount <= 0) return
        path.moveTo(accent.pointsX[start], accent.pointsY[start])
        // Curves need at least three points; shorter smooth segments fall back to straight lines.
        if (smooth && contourCount >= 3) {
            appendQuadraticContour(path, accent, start, end, targetCount)
        } else {
            appendLineContour(path, accent, start, end, targetCount)
        }
    }

    private fun appendQuadraticContour(
        path: Path,
        accent: DrawAccent,
        start: Int,
        end: Int,
        targetCount: Int,
    ) {
        // Counts the points after the moveTo point.
        val contourCount = (end - start - 1).coerceAtLeast(0)
        if (contourCount <= 0) return
        // At full detail, each interior point acts as a control and each curve ends at the
        // midpoint to the next point. A final quad reaches the last point, so with start 0 and end
        // 5 the controls are 1, 2 and 3, and the curve ends at point 4.
        if (targetCount >= contourCount) {
            for (point in (start + 1) until (end - 1)) {
                val control = point
                val next = point + 1
                path.quadTo(
                    accent.pointsX[control],
                    accent.pointsY[control],
                    (accent.pointsX[control] + accent.pointsX[next]) * 0.5f,
                    (accent.pointsY[control] + accent.pointsY[next]) * 0.5f,
                )
            }
            path.quadTo(
                accent.pointsX[end - 1],
                accent.pointsY[end - 1],
                accent.pointsX[end - 1],
                accent.pointsY[end - 1],
            )
            return
        }

        // Fewer curves than points: sample evenly spaced control and end points.
        val drawCount = targetCount.coerceIn(1, contourCount)
        // Example: with 10 points after start and 2 curves, the first curve has control 2 and end
        // 5, and the second has control 7 and end 10. Each of these offsets is added to start.
        repeat(drawCount) { drawIndex ->
            val sourceControl = (((drawIndex * 2 + 1) * contourCount) / (drawCount * 2))
                .coerceIn(0, contourCount - 1)
            val sourceEnd = (((drawIndex + 1) * contourCount) / drawCount)
                .coerceIn(1, contourCount)
            // The clamps keep a control before the last point and an end point inside the segment.
            val controlIndex = (start + sourceControl)
                .coerceIn(start, end - 2)
            val endIndex = (start + sourceEnd)
                .coerceIn(start + 1, end - 1)
            path.quadTo(
                accent.pointsX[controlIndex],
                accent.pointsY[controlIndex],
                accent.pointsX[endIndex],
                accent.pointsY[endIndex],
            )
        }
    }

    private fun appendLineContour(
        path: Path,
        accent: DrawAccent,
        start: Int,
        end: Int,
        targetCount: Int,
    ) {
        val contourCount = (end - start - 1).coerceAtLeast(0)
        if (contourCount <= 0) return
        val drawCount = targetCount.coerceIn(1, contourCount)
        // Enough budget draws a line to every point; otherwise the points are sampled evenly.
        if (drawCount >= contourCount) {
            for (index in (start + 1) until end) {
                path.lineTo(accent.pointsX[index], accent.pointsY[index])
            }
            return
        }
        // Example: with 9 points after start and 3 lines, the lines end at offsets 3, 6 and 9 from
        // start, so the last point is always reached.
        repeat(drawCount) { drawIndex ->
            val sourceEnd = (((drawIndex + 1) * contourCount) / drawCount)
                .coerceIn(1, contourCount)
            val index = (start + sourceEnd).coerceIn(start + 1, end - 1)
            path.lineTo(accent.pointsX[index], accent.pointsY[index])
        }
    }

    /**
     * Six or more points with a target of at least 2 become two cubics. The first runs through
     * points 1 and 2 to point 3; the second uses point 4 as both controls and ends at the last
     * point. Anything shorter is drawn as lines.
     */
    private fun appendBracketSegments(path: Path, accent: DrawAccent) {
        for (segment in 0 until accent.segmentCount) {
            if (accent.segmentDepth[segment] != depth.ordinal) continue
            val start = accent.segmentStarts[segment].coerceIn(0, accent.pointCount)
            val end = accent.segmentEnds[segment].coerceIn(start, accent.pointCount)
            val targetCount = HeroAccentPrimitiveBudget.segmentTarget(
                kind = accent.kind,
                pointCount = accent.pointCount,
                segmentCount = accent.segmentCount,
                segmentStarts = accent.segmentStarts,
                segmentEnds = accent.segmentEnds,
                segmentDepth = accent.segmentDepth,
                segmentIndex = segment,
                quality = fxQuality,
            )
            if (end - start >= 2 && targetCount > 0) {
                path.moveTo(accent.pointsX[start], accent.pointsY[start])
                if (end - start >= 6 && targetCount >= 2) {
                    path.cubicTo(
                        accent.pointsX[start + 1],
                        accent.pointsY[start + 1],
                        accent.pointsX[start + 2],
                        accent.pointsY[start + 2],
                        accent.pointsX[start + 3],
                        accent.pointsY[start + 3],
                    )
                    path.cubicTo(
                        accent.pointsX[start + 4],
                        accent.pointsY[start + 4],
                        accent.pointsX[start + 4],
                        accent.pointsY[start + 4],
                        accent.pointsX[end - 1],
                        accent.pointsY[end - 1],
                    )
                } else {
                    appendLineContour(path, accent, start, end, targetCount)
                }
            }
        }
    }

    /**
     * Builds a bounding box around the accent's points, pads it by the stroke width, and asks the
     * geometry whether that box may be drawn on this depth.
     */
    private fun allowsBounds(accent: DrawAccent): Boolean {
        var minX = accent.centerX
        var minY = accent.centerY
        var maxX = accent.centerX
        var maxY = accent.centerY
        var hasPoint = false
        // Only orbit arcs ignore points on the other depth; every other kind measures all of its
        // points.
        repeat(accent.pointCount) { index ->
            if (
                accent.pointDepth[index] != depth.ordinal &&
                accent.kind == HeroAccentKind.OrbitArc
            ) {
                return@repeat
            }
            val x = accent.pointsX[index]
            val y = accent.pointsY[index]
            // A single non-finite coordinate rejects the whole accent.
            if (!x.isFinite() || !y.isFinite()) return false
            if (!hasPoint) {
                hasPoint = true
                minX = x
                minY = y
                maxX = x
                maxY = y
            } else {
                minX = min(minX, x)
                minY = min(minY, y)
                maxX = max(maxX, x)
                maxY = max(maxY, y)
            }
        }
        // An accent with no usable points is rejected rather than measured from its center.
        if (!hasPoint) return false
        // The padding is at least 1.5×density, so thin strokes still keep a margin.
        val padding = accent.lineWidthPx.coerceAtLeast(geometry.density * 1.5f)
        return geometry.allowsParticleBounds(
            left = minX - padding,
            top = minY - padding,
            right = maxX + padding,
            bottom = maxY + padding,
            depth = depth,
        )
    }

    /**
     * A reusable copy of one accent frame, with room for 24 points and 8 segments, so submitting
     * frames does not allocate.
     */
    private class DrawAccent {
        var active = false
        var kind = HeroAccentKind.SmileArc
        var alpha = 0f
        var centerX = 0f
        var centerY = 0f
        var lineWidthPx = 0f
        var widthPx = 0f
        var heightPx = 0f
        var radiusXPx = 0f
        var radiusYPx = 0f
        var colorArgb = HeroFxColors.gold
        var pointCount = 0
        var segmentCount = 0
        val pointsX = FloatArray(24)
        val pointsY = FloatArray(24)
        val pointDepth = IntArray(24)
        val segmentStarts = IntArray(8)
        val segmentEnds = IntArray(8)
        val segmentDepth = IntArray(8)

        fun copyFrom(source: HeroAccentFrame) {
            active = source.active
            kind = source.kind
            alpha = source.alpha
            centerX = source.centerX
            centerY = source.centerY
            lineWidthPx = source.lineWidthPx
            widthPx = source.widthPx
            heightPx = source.heightPx
            radiusXPx = source.radiusXPx
            radiusYPx = source.radiusYPx
            colorArgb = source.colorArgb
            // The counts are clamped to capacity, so a source with 30 points keeps only the first
            // 24.
            pointCount = source.pointCount.coerceIn(0, pointsX.size)
            segmentCount = source.segmentCount.coerceIn(0, segmentStarts.size)
            repeat(pointCount) { index ->
                pointsX[index] = source.pointsX[index]
                pointsY[index] = source.pointsY[index]
                pointDepth[index] = source.pointDepth[index]
            }
            repeat(segmentCount) { index ->
                segmentStarts[index] = source.segmentStarts[index]
                segmentEnds[index] = source.segmentEnds[index]
                segmentDepth[index] = source.segmentDepth[index]
            }
        }

        // Orbit arcs may span both depths; other kinds use the depth of their first segment.
        fun hasDepth(target: HeroParticleDepth): Boolean {
            // Non-orbit accents draw only on the depth of segment 0, and one without segments
            // belongs to no depth.
            if (kind != HeroAccentKind.OrbitArc) {
                return segmentCount > 0 && segmentDepth[0] == target.ordinal
            }
            repeat(segmentCount) { segment ->
                if (segmentDepth[segment] == target.ordinal) return true
            }
            return false
        }
    }
}
