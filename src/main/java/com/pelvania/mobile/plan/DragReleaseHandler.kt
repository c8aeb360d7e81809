/*
 * Ends a drag on the active surface and settles the offset to fully open or closed, depending on
 * how far it was dragged.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

private class DragReleaseHandler(
    private val isActiveSurface: Boolean,
    private val revealWidthPx: Float,
    private val isDragging: MutableState<Boolean>,
    private val dragOffset: MutableState<Float>,
    private val settledOffset: MutableState<Float>
) : () -> Unit {
    override operator fun invoke() {
        if (isActiveSurface) {
            isDragging.value = false
            // With width 200 the threshold is -90: -100 settles at -200, -80 settles at 0, and
            // exactly -90 opens.
            val dragDistance = dragOffset.value
            // Snaps fully open once dragged past 45% of the reveal width, otherwise closes.
            settledOffset.value = if (dragDistance <= -revealWidthPx * 0.45f) -revealWidthPx else 0f
        }
    }
}
