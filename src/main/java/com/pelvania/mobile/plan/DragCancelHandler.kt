/*
 * When a drag on the active surface is cancelled, ends dragging and snaps the settled offset back
 * to closed. Other surfaces are left untouched.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

private class DragCancelHandler(
    private val isActiveSurface: Boolean,
    private val isDragging: MutableState<Boolean>,
    private val settledOffset: MutableState<Float>
) : () -> Unit {
    override operator fun invoke() {
        if (isActiveSurface) {
            isDragging.value = false
            settledOffset.value = 0f
        }
    }
}
