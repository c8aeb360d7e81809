/*
 * Turns a tap on the ring chart into selecting either a point on the selected curve or a whole
 * curve. Point positions are rebuilt with the same drawable-point helper, canvas size and spacing
 * scale on every tap. A point within its threshold wins and returns early. Otherwise the closest
 * curve outline within the curve threshold is chosen.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.hypot

internal class RelationshipRingPointerTapHandler(
    private val pointerInputScope: PointerInputScope,
    private val transformState: TransformableState,
    private val curves: List<RelationshipRingCurve>,
    private val selectedCurve: RelationshipRingCurve,
    private val selectedRingOutwardPx: Float,
    private val ringStrokeClearancePx: Float,
    private val pointHitThresholdPx: Float,
    private val onSelectPoint: (RelationshipRingCurve, RelationshipRingDimension) -> Unit,
    private val onSelectCurve: (RelationshipRingCurve) -> Unit,
    private val ringSpacingScaleTarget: MutableFloatState,
    private val animatedRingSpacingScale: State<Float>,
    private val selectedCurveId: String,
    private val curveHitThresholdPx: Float,
) : (Offset) -> Unit {
    // A tap first tries to hit a point of the selected curve, then falls back to the nearest curve.
    override fun invoke(tap: Offset) {
        // Canvas size is read from the pointer scope on each tap, so the hit geometry follows
        // layout changes.
        val size = Size(
            pointerInputScope.size.width.toFloat(),
            pointerInputScope.size.height.toFloat()
        )
        val geometry = relationshipRingChartGeometry(size)
        // While a transform is running, the target scale is used instead of the animated one, so
        // hit testing follows the gesture directly.
        val ringSpacingScale = if (transformState.isTransformInProgress) {
            ringSpacingScaleTarget.floatValue
        } else {
            animatedRingSpacingScale.value
        }
        // The selected curve's index is looked up by id. If no curve matches, -1 is clamped to 0.
        selectedCurve.let { curve ->
            relationshipRingDrawablePoints(
                curve = curve,
                curveIndex = curves.indexOfFirst { it.curveId == selectedCurveId }.coerceAtLeast(0),
                curveCount = curves.size,
                canvasSize = size,
                ringSpacingScale = ringSpacingScale,
                ringOutwardPx = selectedRingOutwardPx,
                ringStrokeClearancePx = ringStrokeClearancePx
            )
        }.minByOrNull { point ->
            hypot(
                (point.position.x - tap.x).toDouble(),
                (point.position.y - tap.y).toDouble()
            ).toFloat()
        }?.let { point ->
            val distance = hypot(
                (point.position.x - tap.x).toDouble(),
                (point.position.y - tap.y).toDouble()
            ).toFloat()
            // The distance to the nearest point is computed again. At or below the threshold, that
            // point's dimension is selected and curve selection is skipped.
            if (distance <= pointHitThresholdPx) {
                onSelectPoint(selectedCurve, point.dimension)
                return
            }
        }

        val nearestCurve = curves
            .mapIndexedNotNull { ringIndex, curve ->
                val points = relationshipRingDrawablePoints(
                    curve = curve,
                    curveIndex = ringIndex,
                    curveCount = curves.size,
                    canvasSize = size,
                    ringSpacingScale = ringSpacingScale,
                    ringOutwardPx = if (curve.curveId == selectedCurveId) {
                        // Only the selected ring gets the outward offset, matching the offset used
                        // for the selected curve's points above.
                        selectedRingOutwardPx
                    } else {
                        0f
                    },
                    ringStrokeClearancePx = ringStrokeClearancePx
                )
                // Distance is measured to the closed outline through the wave positions rather
                // than to single points.
                val wavePositions = relationshipRingWavePositions(points, geometry)
                val distance = distanceToClosedPolyline(
                    tap,
                    wavePositions
                )
                // Curves beyond the threshold drop out and the smallest remaining distance wins.
                // If no curve is close enough, nothing is selected.
                if (distance <= curveHitThresholdPx) curve to distance else null
            }
            .minByOrNull { it.second }
            ?.first
        if (nearestCurve != null) {
            onSelectCurve(nearestCurve)
        }
    }
}
