/*
 * Works out where the ring chart sits on a canvas and turns curve data into shapes to draw.
 * relationshipRingChartGeometry derives a flattened disc from the canvas size. The clip path,
 * point placement and label drawing each rebuild that geometry or take it as an argument, so for
 * the same size they agree. Each curve's scores become positions on the ellipse through
 * polarOffset, are sorted by angle into ring order, and are joined by smoothClosedPath into a
 * closed curve. Hit testing measures the distance to the polyline through the same positions,
 * visibility fades curves by radius, and pinch scales are damped beyond fixed bounds.
 */
package com.pelvania.mobile.app

import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Places the disc on one canvas. Radii are measured along the unflattened circle, and the scales
 * multiply the x and y offsets from center, so radius r reaches r*horizontalScale across and
 * r*verticalScale down.
 */
internal data class RelationshipRingChartGeometry(
    val center: Offset,
    val innerRadius: Float,
    val outerRadius: Float,
    val labelRadius: Float,
    val horizontalScale: Float,
    val verticalScale: Float,
)

internal val RelationshipRingInk = ListenBondRelationshipRingPalette.ink
internal val RelationshipRingWoodHighlight = ListenBondRelationshipRingPalette.woodHighlight

/**
 * The flattening applied to y offsets: 0.72 makes the disc 72% as tall as it is wide.
 */
private const val RING_VERTICAL_SCALE = 0.72f
/**
 * The pinch bounds used by relationshipRingResistedGestureScale; outside them the scale still
 * moves, but more slowly.
 */
private const val RING_MIN_GESTURE_SCALE = 0.7f
private const val RING_MAX_GESTURE_SCALE = 1.8f

/** The rings are a slice seen from above at a slant: a flattened disc centred a little low. */
internal fun relationshipRingChartGeometry(size: Size): RelationshipRingChartGeometry {
    // The disc must fit the width (diameter 2r) and the flattened height (2r*0.72), then shrink to
    // 74%. For example, 400x300 gives min(200, 208.3)*0.74 = 148, with inner radius 32.56 and
    // label radius 171.68.
    val outerRadius = min(size.width / 2f, size.height / (2f * RING_VERTICAL_SCALE)) * 0.74f
    // The centre sits at 54% of the height, below the middle; for 400x300 it is (200, 162).
    return RelationshipRingChartGeometry(
        center = Offset(size.width / 2f, size.height * 0.54f),
        innerRadius = outerRadius * 0.22f,
        outerRadius = outerRadius,
        labelRadius = outerRadius * 1.16f,
        horizontalScale = 1f,
        verticalScale = RING_VERTICAL_SCALE,
    )
}

/** The disc's top surface; curves drawn outside it are cut off. */
internal fun relationshipRingTopSurfaceClipPath(size: Size): Path {
    // Built from the same size, so the oval lines up with the geometry the rings use.
    val geometry = relationshipRingChartGeometry(size)
    // The clip oval reaches 6% past the outer radius, with the same flattening; an outerRadius of
    // 148 gives half-axes of 156.88 by about 112.95.
    val radius = geometry.outerRadius * 1.06f
    return Path().apply {
        addOval(
            Rect(
                left = geometry.center.x - radius * geometry.horizontalScale,
                top = geometry.center.y - radius * geometry.verticalScale,
                right = geometry.center.x + radius * geometry.horizontalScale,
                bottom = geometry.center.y + radius * geometry.verticalScale,
            ),
        )
    }
}

internal fun polarOffset(
    center: Offset,
    radius: Float,
    angleDegrees: Float,
    horizontalScale: Float,
    verticalScale: Float,
): Offset {
    // 0° points right of center, and because screen y grows downward, 90° points below it. Radius
    // 100 at 90° with verticalScale 0.72 lands at (cx, cy + 72).
    val radians = Math.toRadians(angleDegrees.toDouble())
    return Offset(
        center.x + (cos(radians) * radius * horizontalScale).toFloat(),
        center.y + (sin(radians) * radius * verticalScale).toFloat(),
    )
}

/**
 * Both people's values of every dimension of one curve, each inside its side's safe band of the
 * curve's layer. ringSpacingScale widens or narrows the space between rings; ringOutwardPx pushes
 * the points outward within their band.
 */
internal fun relationshipRingDrawablePoints(
    curve: RelationshipRingCurve,
    curveIndex: Int,
    curveCount: Int,
    canvasSize: Size,
    ringSpacingScale: Float,
    ringOutwardPx: Float,
    ringStrokeClearancePx: Float,
): List<RingDrawablePoint> {
    // The geometry is rebuilt from canvasSize, so the points match a chart drawn at that same
    // size.
    val geometry = relationshipRingChartGeometry(canvasSize)
    // Scales only the span beyond the inner radius. With inner 32.56 and outer 148, a
    // ringSpacingScale of 0.5 gives 32.56 + 115.44*0.5 = 90.28, and 1 keeps 148.
    val outerRadius = geometry.innerRadius + (geometry.outerRadius - geometry.innerRadius) * ringSpacingScale
    // Each point stores its final radius as an offset from this per-curve base.
    val baseRadius = relationshipRingBaseRadius(curveIndex, curveCount, geometry.innerRadius, outerRadius)
    return curve.dimensions.flatMap { point ->
        val dimensionIndex = point.dimension.ordinal
        // flatMap yields, for each dimension in turn, one point per side in the order
        // relationshipRingDrawableSides returns them.
        relationshipRingDrawableSides(null).map { side ->
            val band = relationshipRingSafeLayerBand(
                curveIndex = curveIndex,
                curveCount = curveCount,
                side = side,
                innerRadius = geometry.innerRadius,
                outerRadius = outerRadius,
                clearanceRadius = ringStrokeClearancePx,
            )
            // SELF reads personA's score; any other side reads personB's.
            val score = if (side == RelationshipRingSide.SELF) point.personA.normalizedScore else point.personB.normalizedScore
            // The wobble depends on the curve and dimension indices and receives the band's width.
            // It is added to ringOutwardPx before the radius is placed.
            val wobble = relationshipRingOrganicRadiusOffset(curveIndex, dimensionIndex, band.maxRadius - band.minRadius)
            val radius = relationshipRingSafeLayerRadius(score, band, ringOutwardPx + wobble)
            RingDrawablePoint(
                dimension = point.dimension,
                side = side,
                baseRadius = baseRadius,
                radiusOffset = radius - baseRadius,
                minRadius = band.minRadius,
                maxRadius = band.maxRadius,
                position = polarOffset(
                    center = geometry.center,
                    radius = radius,
                    angleDegrees = relationshipRingDimensionAngleDegrees(dimensionIndex, side),
                    horizontalScale = geometry.horizontalScale,
                    verticalScale = geometry.verticalScale,
                ),
            )
        }
    }
}

/** The points' positions in the order the ring passes them, once around the centre. */
internal fun relationshipRingWavePositions(
    points: List<RingDrawablePoint>,
    geometry: RelationshipRingChartGeometry,
): List<Offset> = points.map { it.position }.sortedBy { position ->
    atan2(
        (position.y - geometry.center.y) / geometry.verticalScale,
        (position.x - geometry.center.x) / geometry.horizontalScale,
    )
}

/**
 * A closed curve through the positions (Catmull-Rom as cubic segments). Without positions it is
 * the ellipse halfway between minRadius and maxRadius.
 */
internal fun smoothClosedPath(
    radii: List<Offset>,
    geometry: RelationshipRingChartGeometry,
    minRadius: Float,
    maxRadius: Float,
): Path = Path().apply {
    // With fewer than three positions, the given points are ignored and the mid-band ellipse is
    // drawn. For example, minRadius 40 and maxRadius 60 give radius 50, drawn 50*horizontalScale
    // wide and 50*verticalScale tall.
    if (radii.size < 3) {
        val radius = (minRadius + maxRadius) / 2f
        addOval(
            Rect(
                left = geometry.center.x - radius * geometry.horizontalScale,
                top = geometry.center.y - radius * geometry.verticalScale,
                right = geometry.center.x + radius * geometry.horizontalScale,
                bottom = geometry.center.y + radius * geometry.verticalScale,
            ),
        )
        return@apply
    }
    val count = radii.size
    // Each loop step draws the segment from radii[index] to the following position, so the last
    // step returns to radii[0].
    moveTo(radii[0].x, radii[0].y)
    for (index in 0 until count) {
        // Neighbours wrap with modulo, so with 4 points index 3 uses previous 2, start 3, end 0
        // and next 1. The control points are start + (end - previous)/6 and end - (next -
        // start)/6, which is the Catmull-Rom tangent divided by 3.
        val previous = radii[(index - 1 + count) % count]
        val start = radii[index]
        val end = radii[(index + 1) % count]
        val next = radii[(index + 2) % count]
        cubicTo(
            start.x + (end.x - previous.x) / 6f,
            start.y + (end.y - previous.y) / 6f,
            end.x - (next.x - start.x) / 6f,
            end.y - (next.y - start.y) / 6f,
            end.x,
            end.y,
        )
    }
    // The last cubic already ends on the first position; close() only marks the contour closed.
    close()
}

/** Outer rings fade a little, so the inner, older layers read as the core of the slice. */
internal fun relationshipRingCurveVisibility(radius: Float, geometry: RelationshipRingChartGeometry): Float {
    // coerceAtLeast(1f) keeps the division defined when the inner and outer radii coincide.
    val span = (geometry.outerRadius - geometry.innerRadius).coerceAtLeast(1f)
    val progress = ((radius - geometry.innerRadius) / span).coerceIn(0f, 1f)
    // Alpha runs from 1 at the inner radius to 0.6 at the outer radius and beyond. Halfway gives
    // 0.8, and radii inside the inner ring clamp to 1.
    return 1f - progress * 0.4f
}

/** The shortest distance from point to the closed polyline through positions. */
internal fun distanceToClosedPolyline(point: Offset, positions: List<Offset>): Float {
    // Empty input returns Float.MAX_VALUE, so any distance-threshold test fails.
    if (positions.isEmpty()) return Float.MAX_VALUE
    if (positions.size == 1) return (positions[0] - point).getDistance()
    // Includes the closing segment from the last position back to the first. For segment
    // (0,0)-(10,0), point (5,3) projects at t 0.5 for a distance of 3, and point (15,0) clamps to
    // t 1 for a distance of 5.
    return positions.indices.minOf { index ->
        val start = positions[index]
        val end = positions[(index + 1) % positions.size]
        val segment = end - start
        val lengthSquared = segment.x * segment.x + segment.y * segment.y
        // A repeated position makes a zero-length segment; t 0 measures to that point instead of
        // dividing by zero.
        val t = if (lengthSquared == 0f) {
            0f
        } else {
            (((point.x - start.x) * segment.x + (point.y - start.y) * segment.y) / lengthSquared).coerceIn(0f, 1f)
        }
        hypot(point.x - (start.x + segment.x * t), point.y - (start.y + segment.y * t))
    }
}

/** Pinch scales past the bounds give way at a quarter of the overshoot. */
internal fun relationshipRingResistedGestureScale(scale: Float): Float = when {
    // The mapping is continuous at the bounds: 2.2 becomes 1.8 + 0.4*0.25 = 1.9, and 0.5 becomes
    // 0.7 - 0.2*0.25 = 0.65. Values in 0.7..1.8 pass through unchanged.
    scale > RING_MAX_GESTURE_SCALE -> RING_MAX_GESTURE_SCALE + (scale - RING_MAX_GESTURE_SCALE) * 0.25f
    scale < RING_MIN_GESTURE_SCALE -> RING_MIN_GESTURE_SCALE - (RING_MIN_GESTURE_SCALE - scale) * 0.25f
    else -> scale
}

/**
 * A dimension's name on a rounded plate at targetPosition, joined by a leader line to the
 * chart's outer edge at the dimension's angle.
 */
internal fun drawRelationshipRingDimensionLabel(
    scope: DrawScope,
    text: String,
    geometry: RelationshipRingChartGeometry,
    angleDegrees: Float,
    targetPosition: Offset,
    color: Color,
    surfaceColor: Color,
    lineColor: Color,
    paint: Paint,
) = with(scope) {
    // The leader line starts on the outer ring at the label's angle, not at labelRadius.
    val anchor = polarOffset(
        center = geometry.center,
        radius = geometry.outerRadius,
        angleDegrees = angleDegrees,
        horizontalScale = geometry.horizontalScale,
        verticalScale = geometry.verticalScale,
    )
    // The line is drawn before the plate, so the plate covers its end at targetPosition.
    drawLine(color = lineColor, start = anchor, end = targetPosition, strokeWidth = 1.dp.toPx())
    // This changes the caller's Paint; its text size and typeface also decide the measured width
    // and metrics.
    paint.color = color.toArgb()
    val textWidth = paint.measureText(text)
    val padding = 6.dp.toPx()
    val metrics = paint.fontMetrics
    // ascent is negative, so descent - ascent is the text height; half the padding goes above and
    // half below.
    val plateHeight = metrics.descent - metrics.ascent + padding
    // The plate is centred on targetPosition.x, then clamped inside the canvas width. If the text
    // is wider than the canvas, the upper bound floors at 0, so coerceIn still gets a valid range
    // and the plate starts at the left edge.
    val left = (targetPosition.x - textWidth / 2f - padding).coerceIn(0f, (size.width - textWidth - padding * 2f).coerceAtLeast(0f))
    drawRoundRect(
        color = surfaceColor,
        topLeft = Offset(left, targetPosition.y - plateHeight / 2f),
        size = Size(textWidth + padding * 2f, plateHeight),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(plateHeight / 2f),
    )
    // A baseline offset of -(ascent+descent)/2 centres the glyphs vertically on targetPosition.y.
    // For example, ascent -30 and descent 8 put the baseline 11 below it.
    drawContext.canvas.nativeCanvas.drawText(
        text,
        left + padding,
        targetPosition.y - (metrics.ascent + metrics.descent) / 2f,
        paint,
    )
}
