/*
 * Converts each drag step from screen space to page space using the latest scale and origin. It
 * refreshes the trash-hover flag and forwards the position, delta and velocities to the gesture
 * router.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class ElementDragUpdateHandler(
    private val latestScale: State<Float>,
    private val latestPageOrigin: State<Offset>,
    private val trashDropRect: Rect,
    private val gestureRouter: HandnoteGestureRouter,
    private val isTrashDropHovered: MutableState<Boolean>,
) : (PageElement, Offset, Offset, Float, Float) -> Unit {
    override fun invoke(
        target: PageElement,
        screenPoint: Offset,
        delta: Offset,
        gestureVelocityX: Float,
        gestureVelocityY: Float,
    ) {
        // The 0.01 floor keeps the delta division finite, since a scale of 0 would make the page
        // delta infinite or NaN.
        val effectiveScale = latestScale.value.coerceAtLeast(0.01f)
        val pagePoint = handnotePagePointFromCanvasPoint(
            canvasPoint = screenPoint,
            pageOrigin = latestPageOrigin.value,
            canvasScale = effectiveScale,
        )
        // Hover is tested on the raw screen point, the same space the end handler uses for its
        // trash check.
        isTrashDropHovered.value = trashDropRect.contains(screenPoint)
        // The delta is divided by the scale to give page units; for example, a 20 px move at scale
        // 2 moves 10 page units. Velocities pass through unscaled.
        gestureRouter.update(
            elementId = target.id,
            pagePoint = pagePoint,
            pageDelta = delta / effectiveScale,
            gestureVelocityX = gestureVelocityX,
            gestureVelocityY = gestureVelocityY,
        )
    }
}
