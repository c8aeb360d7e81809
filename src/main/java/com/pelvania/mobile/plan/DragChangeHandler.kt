/*
 * Tracks horizontal drag on the active surface, consuming each pointer change so other gesture
 * handlers don't also act on it.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

private class DragChangeHandler(
    private val isActiveSurface: Boolean,
    private val revealWidthPx: Float,
    private val dragOffset: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override operator fun invoke(
        change: PointerInputChange,
        dragAmountX: Float
    ) {
        if (isActiveSurface) {
            change.consume()
            // Clamped to the range from -revealWidthPx to 0: with width 120, an offset of -100
            // plus -50 stays at -120.
            dragOffset.value = (dragOffset.value + dragAmountX).coerceIn(-revealWidthPx, 0f)
        }
    }
}
