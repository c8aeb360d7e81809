/*
 * Routes a tap to one of two places. A hit element goes to selection, with a pointer position
 * local to that element; otherwise the tap goes to the empty-tap callback in page coordinates.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class ElementOrEmptyTapListener(
    private val latestPage: State<JournalPage>,
    private val latestScale: State<Float>,
    private val latestPageOrigin: State<Offset>,
    private val latestOnSelectElement: State<(PageElement, Offset) -> Unit>,
    private val latestOnEmptyTap: State<(Float, Float) -> Unit>,
) : (Offset, PageElement?) -> Unit {
    override fun invoke(screenPoint: Offset, element: PageElement?) {
        val page = latestPage.value
        val effectiveScale = latestScale.value.coerceAtLeast(0.01f)
        val pagePoint = handnotePagePointFromCanvasPoint(
            canvasPoint = screenPoint,
            pageOrigin = latestPageOrigin.value,
            canvasScale = effectiveScale,
        )
        // A hit element is selected even when the page point lies off the page, because the bounds
        // check below applies only to empty taps.
        if (element != null) {
            latestOnSelectElement.value(
                element,
                localPointerForJournalElementPagePoint(element, pagePoint, effectiveScale),
            )
            return
        }
        // The bounds are inclusive, so a tap at exactly (canvasWidth, canvasHeight) is still
        // reported.
        if (pagePoint.x !in 0f..page.canvasWidth || pagePoint.y !in 0f..page.canvasHeight) return
        latestOnEmptyTap.value(pagePoint.x, pagePoint.y)
    }
}
