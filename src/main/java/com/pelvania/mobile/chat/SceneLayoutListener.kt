/*
 * Layout callback that, on each placement, copies the node's pixel size and its window-space
 * top-left corner into two separate states.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntSize

/** Publishes the measured scene size and its origin in window coordinates. */
private class SceneLayoutListener(
    private val sceneSize: MutableState<IntSize>,
    private val sceneWindowOrigin: MutableState<Offset>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        sceneSize.value = coordinates.size
        // The offset is measured from the window's origin rather than the parent's, so ancestor
        // offsets are included.
        sceneWindowOrigin.value = coordinates.positionInWindow()
    }
}
