/*
 * Routes gesture callbacks to handlers registered per element id. A gesture opened with start
 * marks the id active, and end or unregister closes it, calling onEnd or onCancel once. Updates
 * are forwarded to any registered handler. Registering an id again replaces its handler.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.ui.geometry.Offset

internal class HandnoteGestureRouter {
    private val handlers = LinkedHashMap<String, HandnoteGestureHandler>()
    private val activeElementIds = mutableSetOf<String>()

    fun register(
        elementId: String,
        handler: HandnoteGestureHandler,
    ) {
        handlers[elementId] = handler
    }

    fun unregister(elementId: String) {
        val removed = handlers.remove(elementId)
        // Only a gesture that is still active gets cancelled, so unregistering during a drag
        // notifies the handler that was removed.
        if (activeElementIds.remove(elementId)) {
            removed?.onCancel?.invoke()
        }
    }

    fun start(elementId: String): Boolean {
        val handler = handlers[elementId] ?: return false
        activeElementIds += elementId
        handler.onStart()
        return true
    }

    fun update(
        elementId: String,
        pagePoint: Offset,
        pageDelta: Offset,
        gestureVelocityX: Float,
        gestureVelocityY: Float,
    ) {
        val handler = handlers[elementId] ?: return
        handler.onGesture?.invoke(pagePoint, pageDelta, gestureVelocityX, gestureVelocityY)
    }

    fun end(elementId: String, commit: Boolean = true) {
        val handler = handlers[elementId] ?: return
        // Clearing the active mark first turns any repeated end call into a no-op.
        if (!activeElementIds.remove(elementId)) return
        if (commit) handler.onEnd() else handler.onCancel()
    }
}
