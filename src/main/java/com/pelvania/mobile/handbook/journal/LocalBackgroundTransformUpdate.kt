/*
 * Applies one gesture step to the local background transform by converting the centroid and pan
 * from canvas units to page units and calling transformed on the current local value.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class LocalBackgroundTransformUpdate(
    private val latestPage: State<JournalPage>,
    private val latestScale: State<Float>,
    private val localBackgroundTransform: MutableState<JournalBackgroundTransform>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, panChange: Offset, rotationChange: Float, zoomChange: Float) {
        val latestPageValue = latestPage.value
        val start = localBackgroundTransform.value
        // With a zero page origin, the conversion only undoes the canvas scale.
        val pagePoint = handnotePagePointFromCanvasPoint(
            canvasPoint = centroid,
            pageOrigin = Offset.Zero,
            canvasScale = latestScale.value,
        )
        // The pan is also divided by the scale; for example, a 20 px drag at scale 2 becomes 10
        // page units, while zoom and rotation pass through unchanged.
        localBackgroundTransform.value = start.transformed(
            centroidX = pagePoint.x,
            centroidY = pagePoint.y,
            panX = panChange.x / latestScale.value,
            panY = panChange.y / latestScale.value,
            zoom = zoomChange,
            rotationDelta = rotationChange,
            pageWidth = latestPageValue.canvasWidth,
            pageHeight = latestPageValue.canvasHeight,
        )
    }
}
