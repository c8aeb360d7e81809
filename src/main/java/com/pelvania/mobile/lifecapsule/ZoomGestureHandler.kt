/*
 * Turns transform-gesture events into zoom ratio updates and ignores pan and rotation. The State
 * fields give the latest ratio and callback on each event.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class ZoomGestureHandler(
    private val latestZoomRatio: State<Float>,
    private val latestOnZoomRatioChanged: State<(Float) -> Unit>,
) : ((Offset, Offset, Float, Float) -> Unit) {
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        rotation: Float,
    ) {
        // Drops NaN and non-positive zoom factors.
        if (!zoom.isNaN() && zoom > 0f) {
            val targetZoom = lifeCapsuleZoomRatioAfterGesture(
                currentRatio = latestZoomRatio.value,
                zoomChange = zoom,
            )
            // Skips the callback when the gesture leaves the ratio unchanged.
            if (targetZoom != latestZoomRatio.value) {
                latestOnZoomRatioChanged.value(targetZoom)
            }
        }
    }
}
