/*
 * Finishes an element drag by choosing between a trash drop, a commit and a cancel. It informs the
 * gesture router first, then resets the drag state that the start and update handlers also write.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class ElementDragEndHandler(
    private val trashDropRect: Rect,
    private val gestureRouter: HandnoteGestureRouter,
    private val latestOnElementTrashDrop: State<(String) -> Unit>,
    private val latestOnElementDragStateChanged: State<(Boolean) -> Unit>,
    private val activeDraggedElementId: MutableState<String?>,
    private val isTrashDropHovered: MutableState<Boolean>,
) : (PageElement, Offset, Boolean) -> Unit {
    override fun invoke(
        target: PageElement,
        screenPoint: Offset,
        released: Boolean,
    ) {
        // A trash drop needs both a real release and a release point inside the trash rectangle,
        // tested in screen coordinates; a cancelled gesture over the trash is not a drop.
        val dropToTrash = released && trashDropRect.contains(screenPoint)
        // The flag is true only for a normal release outside the trash area.
        gestureRouter.end(
            elementId = target.id,
            commit = released && !dropToTrash,
        )
        if (dropToTrash) {
            latestOnElementTrashDrop.value(target.id)
        }
        // These resets run on every end path, including cancel and trash, so no element stays
        // marked as dragged or hovered.
        activeDraggedElementId.value = null
        isTrashDropHovered.value = false
        latestOnElementDragStateChanged.value(false)
    }
}
