/*
 * Each gesture gets its own awaitEachGesture pass. The first down goes to shouldHandleTransform,
 * and the loop then adds zoom, rotation and pan together only until one of them crosses the slop.
 * After that it sends each event's own deltas to onTransformChange and consumes the moved
 * pointers. onTransformStart fires at most once per gesture, and only a started gesture later
 * reports onTransformEnd or onTransformCancel.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import kotlinx.coroutines.CancellationException
import kotlin.math.PI
import kotlin.math.abs

/**
 * Pan, pinch and twist on the canvas. A gesture starts once its motion passes the touch slop
 * (and only when shouldHandleTransform accepts the first touch); each later event reports its
 * centroid, pan, rotation in degrees and zoom factor. Lifting every finger ends it; a gesture
 * taken over by another handler or dropped with its scope is cancelled.
 */
internal suspend fun detectJournalElementTransformGestures(
    pointerInputScope: PointerInputScope,
    onTransformChange: (Offset, Offset, Float, Float) -> Unit,
    onTransformStart: () -> Unit,
    onTransformEnd: () -> Unit,
    onTransformCancel: () -> Unit,
    shouldHandleTransform: (Offset) -> Boolean,
) = pointerInputScope.awaitEachGesture {
    // requireUnconsumed = false takes the down even if another handler already consumed it, so
    // only shouldHandleTransform decides whether this detector joins in.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (!shouldHandleTransform(down.position)) return@awaitEachGesture
    val touchSlop = viewConfiguration.touchSlop
    var started = false
    var zoom = 1f
    var rotation = 0f
    var pan = Offset.Zero
    try {
        while (true) {
            val event = awaitPointerEvent()
            // When no pointer is still pressed, the loop stops and the gesture ends normally
            // rather than being cancelled.
            if (event.changes.none { it.pressed }) break
            // If any change in this event was already consumed, another handler has the gesture.
            // The pass is abandoned, and cancel is reported only if start was.
            if (event.changes.any { it.isConsumed }) {
                if (started) onTransformCancel()
                return@awaitEachGesture
            }
            val zoomChange = event.calculateZoom()
            val rotationChange = event.calculateRotation()
            val panChange = event.calculatePan()
            // Before the start, the deltas are added up so that slow motion spread over many
            // events still crosses the slop.
            if (!started) {
                zoom *= zoomChange
                rotation += rotationChange
                pan += panChange
                val centroidSize = event.calculateCentroidSize(useCurrent = false)
                // Each test turns its motion into pixels at the centroid radius. With centroidSize
                // 100px, a zoom of 1.1 counts as 10px of spread. A rotation of 5° counts as an arc
                // of 5·π·100/180 ≈ 8.7px.
                started = abs(1 - zoom) * centroidSize > touchSlop ||
                    abs(rotation * PI.toFloat() * centroidSize / 180f) > touchSlop ||
                    pan.getDistance() > touchSlop
                if (started) onTransformStart()
            }
            if (started) {
                // Events that change nothing produce no callback.
                if (zoomChange != 1f || rotationChange != 0f || panChange != Offset.Zero) {
                    // The centroid uses the previous positions (useCurrent = false). The arguments
                    // come in the order centroid, pan, rotation, zoom.
                    onTransformChange(event.calculateCentroid(useCurrent = false), panChange, rotationChange, zoomChange)
                }
                // Only changes that moved are consumed, so handlers that see them later don't act
                // on the same motion as well.
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        }
        if (started) onTransformEnd()
    } catch (error: CancellationException) {
        // The exception is rethrown after the cancel callback, so the coroutine's cancellation
        // still goes on.
        if (started) onTransformCancel()
        throw error
    }
}
