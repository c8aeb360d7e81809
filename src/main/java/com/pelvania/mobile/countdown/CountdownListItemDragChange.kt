/*
 * Per-event drag handler for a row swipe. While the surface is active it consumes the pointer
 * change and moves dragOffset by the delta. On an inactive surface it leaves the event unconsumed.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class CountdownListItemDragChange(
    private val isActiveSurface: Boolean,
    private val minSwipeOffset: Float,
    private val maxSwipeOffset: Float,
    private val dragOffset: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        if (isActiveSurface) {
            change.consume()
            // The sum is clamped to the swipe range. For example, with a range of -200..0, an
            // offset of -150 and a dragAmount of -80 give -230, which is stored as -200.
            val nextOffset = (dragOffset.value + dragAmount).coerceIn(
                minimumValue = minSwipeOffset,
                maximumValue = maxSwipeOffset,
            )
            dragOffset.value = nextOffset
        }
    }
}
