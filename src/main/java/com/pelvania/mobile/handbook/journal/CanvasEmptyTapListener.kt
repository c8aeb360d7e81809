/*
 * Turns a screen tap into a page point using the latest page origin and scale. It reports the tap
 * as an empty-page tap only when that point lies on the page.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private class CanvasEmptyTapListener(
    private val latestPage: State<JournalPage>,
    private val latestScale: State<Float>,
    private val latestPageOrigin: State<Offset>,
    private val latestOnEmptyTap: State<(Float, Float) -> Unit>,
) : (Offset) -> Unit {
    override fun invoke(screenPoint: Offset) {
        val page = latestPage.value
        // The 0.01 floor keeps a zero or negative scale out of the conversion; for example, 0f
        // becomes 0.01f.
        val effectiveScale = latestScale.value.coerceAtLeast(0.01f)
        val pagePoint = handnotePagePointFromCanvasPoint(
            canvasPoint = screenPoint,
            pageOrigin = latestPageOrigin.value,
            canvasScale = effectiveScale,
        )
        // The bounds are inclusive, so a tap exactly on the edge (x == canvasWidth) still counts,
        // while anything beyond it is dropped silently.
        if (pagePoint.x !in 0f..page.canvasWidth || pagePoint.y !in 0f..page.canvasHeight) return
        latestOnEmptyTap.value(pagePoint.x, pagePoint.y)
    }
}
