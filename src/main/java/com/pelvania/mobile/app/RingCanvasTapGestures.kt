/*
 * Connects tap input on the ring canvas to the selection callbacks. detectTapGestures suspends
 * while it watches this pointer scope and calls one RelationshipRingPointerTapHandler on each tap.
 * The handler also takes the spacing-scale states, curve list and selection id that the draw
 * lambda uses, plus separate hit thresholds for points and curves.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Installs tap detection on the ring canvas and hands every argument to RelationshipRingPointerTapHandler, with
 * this scope so the handler can use the pointer scope.
 */
internal suspend fun PointerInputScope.ringCanvasTapGestures(
    transformState: TransformableState,
    curves: List<RelationshipRingCurve>,
    selectedCurve: RelationshipRingCurve,
    selectedRingOutwardPx: Float,
    ringStrokeClearancePx: Float,
    pointHitThresholdPx: Float,
    onSelectPoint: (RelationshipRingCurve, RelationshipRingDimension) -> Unit,
    onSelectCurve: (RelationshipRingCurve) -> Unit,
    ringSpacingScaleTarget: MutableFloatState,
    animatedRingSpacingScale: State<Float>,
    selectedCurveId: String,
    curveHitThresholdPx: Float
) {
    // The handler is built once here, so its plain values stay fixed while detectTapGestures runs;
    // only the two spacing-scale states can change between taps.
    detectTapGestures(
        onTap = RelationshipRingPointerTapHandler(
            pointerInputScope = this,
            transformState = transformState,
            curves = curves,
            selectedCurve = selectedCurve,
            selectedRingOutwardPx = selectedRingOutwardPx,
            ringStrokeClearancePx = ringStrokeClearancePx,
            pointHitThresholdPx = pointHitThresholdPx,
            onSelectPoint = onSelectPoint,
            onSelectCurve = onSelectCurve,
            ringSpacingScaleTarget = ringSpacingScaleTarget,
            animatedRingSpacingScale = animatedRingSpacingScale,
            selectedCurveId = selectedCurveId,
            curveHitThresholdPx = curveHitThresholdPx
        )
    )
}
