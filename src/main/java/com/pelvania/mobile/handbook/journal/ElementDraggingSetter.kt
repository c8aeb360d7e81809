/*
 * Writes each dragging flag it receives straight into the shared mutable state it wraps.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState

private class ElementDraggingSetter(
    private val isElementDraggingState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(dragging: Boolean) {
        isElementDraggingState.value = dragging
    }
}
