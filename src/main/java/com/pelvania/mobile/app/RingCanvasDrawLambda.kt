/*
 * Draws the relationship ring chart: each curve becomes drawable points, a smoothed closed path
 * and a fade factor, and is then stroked in three layers inside a clip, after which a label is
 * drawn for each dimension. The class is itself the draw function, so an instance can be passed
 * wherever a DrawScope lambda is expected. All inputs are fixed at construction except the two
 * spacing-scale states, which are read on every call. The clip is pushed before the curves and
 * popped in a finally block, so the labels drawn afterwards are not clipped.
 */
package com.pelvania.mobile.app

import android.graphics.Paint
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The curve whose curveId equals selectedCurveId is pushed out by selectedRingOutwardPx, stroked
 * wider and brighter, and is the only one that gets point markers; dimensionPulsePx only enlarges
 * the halo behind points of selectedDimension.
 */
internal class RingCanvasDrawLambda(
    private val transformState: TransformableState,
    private val ringSpacingScaleTarget: MutableFloatState,
    private val animatedRingSpacingScale: State<Float>,
    private val curves: List<RelationshipRingCurve>,
    private val selectedCurveId: String,
    private val selectedRingOutwardPx: Float,
    private val ringStrokeClearancePx: Float,
    private val chartColors: RelationshipRingChartColors,
    private val selectedDimension: RelationshipRingDimension,
    private val dimensionPulsePx: Float,
    private val colorScheme: ColorScheme,
    private val dimensionLabelPaint: Paint
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // While the user is pinching, follow the gesture target directly instead of the animated value
        val ringSpacingScale = if (transformState.isTransformInProgress) {
            ringSpacingScaleTarget.floatValue
        } else {
            animatedRingSpacingScale.value
        }
        // Geometry and clip are rebuilt from the current canvas size on each draw, so a resize
        // needs no extra state.
        val geometry = relationshipRingChartGeometry(drawScope.size)
        val clipPath = relationshipRingTopSurfaceClipPath(drawScope.size)
        val drawContext = drawScope.drawContext
        // The size is captured here and written back in the finally block, so the label pass
        // starts from the same size the curve pass did.
        val sourceSize = drawContext.size
        // Saving before clipping lets restore() drop the clip; the try/finally keeps save and
        // restore paired even if drawing a curve throws.
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(clipPath, ClipOp.Intersect)
            curves.forEachIndexed { index, curve ->
                val selected = curve.curveId == selectedCurveId
                val outwardPx = if (selected) selectedRingOutwardPx else 0f
                val drawablePoints = relationshipRingDrawablePoints(
                    curve = curve,
                    curveIndex = index,
                    curveCount = curves.size,
                    canvasSize = drawScope.size,
                    ringSpacingScale = ringSpacingScale,
                    ringOutwardPx = outwardPx,
                    ringStrokeClearancePx = ringStrokeClearancePx
                )
                val waveRadii = relationshipRingWavePositions(
                    points = drawablePoints,
                    geometry = geometry
                )
                // With no drawable points, the ring's radius range falls back to the chart's inner
                // and outer radii.
                val minRadius = drawablePoints.minOfOrNull { it.minRadius } ?: geometry.innerRadius
                val maxRadius = drawablePoints.maxOfOrNull { it.maxRadius } ?: geometry.outerRadius
                val path = smoothClosedPath(
                    radii = waveRadii,
                    geometry = geometry,
                    minRadius = minRadius,
                    maxRadius = maxRadius
                )
                // The mean base radius decides how visible the whole ring is, and every alpha
                // below is multiplied by that opacity, so at opacity 0 the ring and its markers
                // draw fully transparent.
                val baseRadius = drawablePoints.map { it.baseRadius }.average().toFloat()
                val opacity = relationshipRingCurveVisibility(
                    radius = baseRadius,
                    geometry = geometry
                )
                val surfaceWidth = if (selected) {
                    with(drawScope) { 2.0.dp.toPx() }
                } else {
                    with(drawScope) { 1.22.dp.toPx() }
                }
                val strokeColor = if (selected) {
                    chartColors.selected
                } else {
                    chartColors.inactive
                }
                // Three passes, each painted over the last: a dark underlay 2.4dp wider than the
                // stroke (4.4dp for a selected 2dp ring), the coloured stroke, then a 0.55dp
                // highlight.
                drawScope.drawPath(
                    path = path,
                    color = RelationshipRingInk.copy(alpha = if (selected) 0.16f * opacity else 0.09f * opacity),
                    style = Stroke(
                        width = surfaceWidth + with(drawScope) { 2.4.dp.toPx() },
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
                drawScope.drawPath(
                    path = path,
                    color = strokeColor.copy(alpha = if (selected) 0.94f * opacity else 0.68f * opacity),
                    style = Stroke(
                        width = surfaceWidth,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
                drawScope.drawPath(
                    path = path,
                    color = RelationshipRingWoodHighlight.copy(alpha = if (selected) 0.30f * opacity else 0.16f * opacity),
                    style = Stroke(
                        width = with(drawScope) { 0.55.dp.toPx() },
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
                // Point markers are drawn only on the selected ring.
                if (selected) {
                    drawablePoints.forEach { point ->
                        val activeDimension = point.dimension == selectedDimension
                        val color = if (point.side == RelationshipRingSide.SELF) {
                            chartColors.self
                        } else {
                            chartColors.partner
                        }.copy(alpha = opacity)
                        // The halo replaces the alpha with 0.16 × opacity rather than multiplying
                        // the opacity already applied above.
                        if (activeDimension) {
                            drawScope.drawCircle(
                                color = color.copy(alpha = 0.16f * opacity),
                                radius = with(drawScope) { 9.dp.toPx() } + dimensionPulsePx,
                                center = point.position
                            )
                        }
                        // A 5.6dp surface-coloured disc sits under each 3.8dp or 4.8dp dot, so the
                        // dot appears with a surface-coloured rim.
                        drawScope.drawCircle(
                            color = colorScheme.surface.copy(alpha = opacity),
                            radius = with(drawScope) { 5.6.dp.toPx() },
                            center = point.position
                        )
                        drawScope.drawCircle(
                            color = color,
                            radius = with(drawScope) { (if (activeDimension) 4.8.dp else 3.8.dp).toPx() },
                            center = point.position
                        )
                    }
                }
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = sourceSize
        }

        // Labels are placed using the SELF-side angle for each dimension and are drawn after
        // restore(), outside the clip.
        RelationshipRingDimension.entries.forEachIndexed { index, dimension ->
            val angle = relationshipRingDimensionAngleDegrees(
                dimensionIndex = index,
                side = RelationshipRingSide.SELF,
                dimensionCount = RelationshipRingDimension.entries.size
            )
            val labelPoint = polarOffset(
                center = geometry.center,
                radius = geometry.labelRadius,
                angleDegrees = angle,
                horizontalScale = geometry.horizontalScale,
                verticalScale = geometry.verticalScale
            )
            // Labels are spread vertically from 68% down to 12% of the canvas height
            val labelY = drawScope.size.height * (
                0.68f - index * 0.56f / RelationshipRingDimension.entries.lastIndex.coerceAtLeast(1)
            )
            // Only x comes from the polar label point, and y comes from labelY. With five
            // dimensions the step is 0.56 / 4 = 0.14, so the labels sit at 0.68, 0.54, 0.40, 0.26
            // and 0.12 of the height. coerceAtLeast(1) avoids dividing by zero when there is one
            // dimension.
            drawRelationshipRingDimensionLabel(
                scope = drawScope,
                text = dimension.displayName,
                geometry = geometry,
                angleDegrees = angle,
                targetPosition = Offset(labelPoint.x, labelY),
                color = chartColors.label,
                surfaceColor = colorScheme.surface.copy(alpha = 0.90f),
                lineColor = RelationshipRingInk.copy(alpha = 0.30f),
                paint = dimensionLabelPaint
            )
        }
    }
}
