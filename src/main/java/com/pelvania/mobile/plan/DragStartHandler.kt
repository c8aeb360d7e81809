/*
 * Begins a drag on the active surface by seeding the drag offset and raising the dragging flag.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private class DragStartHandler(
    private val isActiveSurface: Boolean,
    private val animatedOffset: State<Float>,
    private val dragOffset: MutableState<Float>,
    private val isDragging: MutableState<Boolean>
) : (Offset) -> Unit {
    override operator fun invoke(offset: Offset) {
        if (isActiveSurface) {
            // Seeds from the currently shown animated position, so a drag that starts
            // mid-animation continues without a jump.
            dragOffset.value = animatedOffset.value
            isDragging.value = true
        }
    }
}
