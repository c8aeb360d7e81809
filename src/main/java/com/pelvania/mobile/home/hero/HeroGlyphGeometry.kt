/*
 * Builds each glyph path once and, for most, recentres it on the origin and scales it so its
 * larger bounding side is 1; draw then maps that unit space onto the screen. Some glyphs share one
 * Path object, so changing one changes its aliases too. draw translates, rotates and scales the
 * canvas. While it draws, it shrinks the paint's stroke width so strokes keep their on-screen
 * thickness. It restores both the canvas and the paint afterwards.
 */
package com.pelvania.mobile.home.hero

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.max

internal object HeroGlyphGeometry {
    val roundedChip: Path = normalizedUnitPath(roundedChipPath())
    val fourPointStar: Path = normalizedUnitPath(fourPointStarPath())
    /**
     * This is the same Path instance as fourPointStar, not a copy, and orbitStar points to it as
     * well.
     */
    val miniTwinkle: Path = fourPointStar
    val orbitStar: Path = miniTwinkle
    val diamondGlint: Path = normalizedUnitPath(diamondPath())
    val heart: Path = normalizedUnitPath(heartPath())
    val heartOutline: Path = heart
    val blushPetal: Path = normalizedUnitPath(blushPetalPath())
    val airBubble: Path = normalizedUnitPath(ovalPath())
    val hollowOrb: Path = airBubble
    val surpriseRay: Path = normalizedUnitPath(surpriseRayPath())
    val steamWisp: Path = normalizedUnitPath(steamWispPath())
    val flusterDrop: Path = normalizedUnitPath(flusterDropPath())
    val bracket: Path = normalizedUnitPath(bracketPath())
    val smileArc: Path = normalizedUnitPath(smileArcPath())
    val shockRing: Path = normalizedUnitPath(shockRingPath())
    /**
     * This path skips normalization, but ovalPath already spans -0.5..0.5, so it has the same
     * geometry as a normalized oval.
     */
    val breathRipple: Path = ovalPath()

    fun draw(
        canvas: Canvas,
        path: Path,
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float,
        rotationDegrees: Float,
        paint: Paint,
    ) {
        // A non-finite or non-positive size would break the scale and the stroke division, so
        // nothing is drawn.
        if (
            !centerX.isFinite() ||
            !centerY.isFinite() ||
            !width.isFinite() ||
            !height.isFinite() ||
            width <= 0f ||
            height <= 0f
        ) {
            return
        }
        val strokeWidth = paint.strokeWidth
        // Strokes are drawn in unit space, so the width is scaled down to keep its on-screen size.
        val normalizesStroke =
            paint.style != Paint.Style.FILL && strokeWidth.isFinite() && strokeWidth > 0f
        val save = canvas.save()
        canvas.translate(centerX, centerY)
        // A non-finite angle is ignored, and the glyph is drawn unrotated.
        if (rotationDegrees.isFinite() && rotationDegrees != 0f) {
            canvas.rotate(rotationDegrees)
        }
        if (normalizesStroke) {
            // For example, a 4 px stroke on a 40×20 glyph becomes 0.1 units. The scale maps that
            // back to 4 px along x and 2 px along y.
            paint.strokeWidth = strokeWidth / max(width, height)
        }
        canvas.scale(width, height)
        canvas.drawPath(path, paint)
        canvas.restoreToCount(save)
        // The caller's paint was changed above, so its original stroke width is put back.
        if (normalizesStroke) {
            paint.strokeWidth = strokeWidth
        }
    }

    /**
     * Draws with no transform and no stroke adjustment, so unit-space paths stay tiny unless the
     * canvas is already scaled.
     */
    fun drawLocal(canvas: Canvas, path: Path, paint: Paint) {
        canvas.drawPath(path, paint)
    }

    /**
     * Changes and returns the same path. Its bounds centre is moved to the origin, then it is
     * scaled uniformly by 1/maxSide. For example, the chip's bounds of 1 × 0.417 give a maxSide of
     * 1, so it is only recentred. An empty or degenerate path is returned unchanged.
     */
    private fun normalizedUnitPath(path: Path): Path {
        val bounds = RectF()
        path.computeBounds(bounds, true)
        val maxSide = max(bounds.width(), bounds.height())
        if (maxSide > 0f && maxSide.isFinite()) {
            path.offset(-bounds.centerX(), -bounds.centerY())
            val matrix = Matrix().apply {
                val scale = 1f / maxSide
                setScale(scale, scale)
            }
            path.transform(matrix)
        }
        return path
    }

    private fun roundedChipPath(): Path = Path().apply {
        // The corner radius equals the half-height, so the chip has fully round ends.
        addRoundRect(RectF(-0.5f, -0.20833333f, 0.5f, 0.20833333f), 0.20833333f, 0.20833333f, Path.Direction.CW)
    }

    /**
     * Even indexes are the four tips and odd indexes are the inner notches; stride 2 rounds only
     * the tips.
     */
    private fun fourPointStarPath(): Path = roundedVertexPath(
        floatArrayOf(
            0f, -0.5f,
            0.11f, -0.11f,
            0.5f, 0f,
            0.11f, 0.11f,
            0f, 0.5f,
            -0.11f, 0.11f,
            -0.5f, 0f,
            -0.11f, -0.11f,
        ),
        roundedVertexStride = 2,
        cornerCutFraction = 0.08f,
    )

    private fun diamondPath(): Path = roundedVertexPath(
        floatArrayOf(0f, -0.5f, 0.36f, 0f, 0f, 0.5f, -0.36f, 0f),
        roundedVertexStride = 1,
        cornerCutFraction = 0.08f,
    )

    /**
     * Each rounded vertex becomes a quadratic curve with the vertex as its control point. The
     * curve runs from cornerCutFraction of the way toward the previous vertex to the same fraction
     * toward the next one. For example, the diamond's top (0,-0.5), with neighbours (-0.36,0) and
     * (0.36,0) at 0.08, runs from (-0.0288,-0.46) to (0.0288,-0.46).
     */
    private fun roundedVertexPath(
        vertices: FloatArray,
        roundedVertexStride: Int,
        cornerCutFraction: Float,
    ): Path {
        // Integer division drops an odd trailing value, and an empty array gives an empty path.
        val vertexCount = vertices.size / 2
        val path = Path()
        for (index in 0 until vertexCount) {
            val x = vertices[index * 2]
            val y = vertices[index * 2 + 1]
            // Adding vertexCount first keeps index 0 from wrapping to a negative index.
            val previousIndex = (index + vertexCount - 1) % vertexCount
            val nextIndex = (index + 1) % vertexCount
            val previousX = vertices[previousIndex * 2]
            val previousY = vertices[previousIndex * 2 + 1]
            val nextX = vertices[nextIndex * 2]
            val nextY = vertices[nextIndex * 2 + 1]
            // Stride 1 rounds every vertex; any other stride leaves odd-index vertices as sharp
            // corners.
            val shouldRound = roundedVertexStride == 1 || index % 2 == 0
            if (shouldRound) {
                val startX = x + (previousX - x) * cornerCutFraction
                val startY = y + (previousY - y) * cornerCutFraction
                val endX = x + (nextX - x) * cornerCutFraction
                val endY = y + (nextY - y) * cornerCutFraction
                if (index == 0) path.moveTo(startX, startY) else path.lineTo(startX, startY)
                path.quadTo(x, y, endX, endY)
            } else if (index == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        path.close()
        return path
    }

    private fun heartPath(): Path = Path().apply {
        moveTo(0f, -0.30f)
        cubicTo(-0.13f, -0.50f, -0.48f, -0.50f, -0.50f, -0.15f)
        cubicTo(-0.50f, 0.16f, -0.23f, 0.38f, 0f, 0.50f)
        cubicTo(0.23f, 0.38f, 0.50f, 0.16f, 0.50f, -0.15f)
        cubicTo(0.48f, -0.50f, 0.13f, -0.50f, 0f, -0.30f)
        close()
    }

    private fun blushPetalPath(): Path = Path().apply {
        moveTo(0f, -0.5f)
        cubicTo(0.35f, -0.46f, 0.5f, -0.18f, 0.3f, 0.18f)
        cubicTo(0.2f, 0.37f, 0.08f, 0.46f, 0f, 0.5f)
        cubicTo(-0.08f, 0.46f, -0.2f, 0.37f, -0.3f, 0.18f)
        cubicTo(-0.5f, -0.18f, -0.35f, -0.46f, 0f, -0.5f)
        close()
    }

    private fun ovalPath(): Path = Path().apply {
        addOval(RectF(-0.5f, -0.5f, 0.5f, 0.5f), Path.Direction.CW)
    }

    private fun surpriseRayPath(): Path = Path().apply {
        moveTo(-0.5f, 0.14f)
        cubicTo(-0.16f, 0.12f, 0.30f, 0.07f, 0.50f, 0f)
        cubicTo(0.30f, -0.07f, -0.16f, -0.12f, -0.50f, -0.14f)
        cubicTo(-0.42f, 0f, -0.42f, 0f, -0.50f, 0.14f)
        close()
    }

    /**
     * The path is left open, so a stroke traces only the S-curve with no closing edge.
     */
    private fun steamWispPath(): Path = Path().apply {
        moveTo(0f, 0.5f)
        cubicTo(-0.19f, 0.28f, 0.19f, 0.18f, 0f, 0f)
        cubicTo(-0.19f, -0.18f, 0.19f, -0.28f, 0f, -0.5f)
    }

    private fun flusterDropPath(): Path = Path().apply {
        moveTo(0f, -0.5f)
        cubicTo(0.31f, -0.43f, 0.5f, -0.13f, 0.45f, 0.16f)
        cubicTo(0.4f, 0.42f, 0.15f, 0.5f, 0f, 0.5f)
        cubicTo(-0.15f, 0.5f, -0.4f, 0.42f, -0.45f, 0.16f)
        cubicTo(-0.5f, -0.13f, -0.31f, -0.43f, 0f, -0.5f)
        close()
    }

    private fun bracketPath(): Path = Path().apply {
        // Draws a 45° arc from 210° to 255° on a circle of radius 0.39. Normalization then scales
        // its small bounds up so the longer side is 1.
        arcTo(RectF(-0.39f, -0.39f, 0.39f, 0.39f), 210f, 45f, false)
    }

    /**
     * Draws two 80° arcs on one ellipse, spanning -45°..35° and 145°..225°. forceMoveTo on the
     * second arc starts a new contour, so no line joins the two arcs.
     */
    private fun smileArcPath(): Path = Path().apply {
        val upper = RectF(-0.62f, -0.48f, 0.62f, 0.48f)
        arcTo(upper, -45f, 80f, false)
        moveTo(-0.62f, 0f)
        arcTo(upper, 145f, 80f, true)
    }

    /**
     * Built the same way as smileArcPath, but with a taller ellipse and 85° sweeps over -45°..40°
     * and 140°..225°.
     */
    private fun shockRingPath(): Path = Path().apply {
        val upper = RectF(-0.62f, -0.54f, 0.62f, 0.54f)
        arcTo(upper, -45f, 85f, false)
        moveTo(-0.62f, 0f)
        arcTo(upper, 140f, 85f, true)
    }
}
