/*
 * Begins an element drag by preparing the target and asking the gesture router to start. Only if
 * the router agrees does it mark the element as dragged, clear the hover and announce that a drag
 * is active.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ElementDragStartHandler(
    private val latestOnPrepareElementGestureTarget: State<(PageElement) -> Unit>,
    private val gestureRouter: HandnoteGestureRouter,
    private val latestOnElementDragStateChanged: State<(Boolean) -> Unit>,
    private val activeDraggedElementId: MutableState<String?>,
    private val isTrashDropHovered: MutableState<Boolean>,
) : (PageElement) -> Boolean {
    override fun invoke(target: PageElement): Boolean {
        // Preparation runs before the start attempt and even when the router refuses, so every
        // attempt reaches the callback.
        latestOnPrepareElementGestureTarget.value(target)
        val started = gestureRouter.start(target.id)
        if (started) {
            activeDraggedElementId.value = target.id
            isTrashDropHovered.value = false
            latestOnElementDragStateChanged.value(true)
        }
        return started
    }
}
