/*
 * Turns raw MotionEvents into two press gestures for Compose: a hold gesture that tells a tap from
 * a long press by a timeout, and a press-and-slide gesture that reports drag offsets and whether
 * the finger is in a cancel zone. Each keeps its per-press state in remembered Compose state and
 * reads callbacks through rememberUpdatedState. Each resets that state when it leaves composition.
 * While a slide press is active, every ancestor view is asked not to intercept touches. Hit
 * testing goes through shouldCancel, which ignores movement within the touch slop before asking
 * the caller's zone test.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.pelvania.mobile.app

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tag for every Log.d line written by logGesture.
 */
private const val VoiceGestureLogTag = "PelvaniaVoiceGesture"

/**
 * A release before the timeout calls onTap. If the timeout elapses while the pointer is down,
 * onLongPressStart runs, then onLongPressEnd(false) on release or onLongPressEnd(true) on cancel.
 * A cancel before the timeout calls nothing. Example: with 500 ms, releasing at 300 ms calls
 * onTap, and releasing at 700 ms calls start at 500 ms and end(false) at 700 ms.
 */
fun Modifier.holdGestureFilter(
    enabled: Boolean,
    longPressTimeoutMillis: Long,
    onTap: (() -> Unit)? = null,
    onLongPressStart: () -> Unit,
    onLongPressEnd: (cancelled: Boolean) -> Unit,
): Modifier = composed {
    val scope = rememberCoroutineScope()
    // Lets the timeout job and the handler call the newest lambdas without restarting anything
    // when recomposition passes new ones.
    val latestOnTap = rememberUpdatedState(onTap)
    val latestOnLongPressStart = rememberUpdatedState(onLongPressStart)
    val latestOnLongPressEnd = rememberUpdatedState(onLongPressEnd)
    // holdJob is the pending timeout, pointerActive marks a press in progress, and
    // longPressTriggered records whether onLongPressStart has fired for this press.
    var holdJob by remember { mutableStateOf<Job?>(null) }
    var pointerActive by remember { mutableStateOf(false) }
    var longPressTriggered by remember { mutableStateOf(false) }

    // Keyed on Unit so it is set up once; on leaving composition it drops any pending timeout and
    // clears the press flags.
    DisposableEffect(Unit) {
        onDispose {
            holdJob?.cancel()
            holdJob = null
            pointerActive = false
            longPressTriggered = false
        }
    }

    pointerInteropFilter { event ->
        if (!enabled && !pointerActive) {
            return@pointerInteropFilter false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Drops a timeout left from a press that never got UP or CANCEL before arming a
                // new one.
                holdJob?.cancel()
                pointerActive = true
                longPressTriggered = false
                holdJob = scope.launch {
                    delay(longPressTimeoutMillis)
                    // Rechecked after the delay so a press that ended meanwhile cannot start a
                    // long press.
                    if (pointerActive) {
                        longPressTriggered = true
                        latestOnLongPressStart.value()
                    }
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                // Read before the reset below, because this flag picks which callback runs.
                val wasLongPressTriggered = longPressTriggered
                pointerActive = false
                holdJob?.cancel()
                holdJob = null
                longPressTriggered = false
                if (wasLongPressTriggered) {
                    latestOnLongPressEnd.value(false)
                } else {
                    // onTap is optional, so a short press with no onTap does nothing.
                    latestOnTap.value?.invoke()
                }
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                val wasLongPressTriggered = longPressTriggered
                pointerActive = false
                holdJob?.cancel()
                holdJob = null
                longPressTriggered = false
                if (wasLongPressTriggered) {
                    latestOnLongPressEnd.value(true)
                }
                true
            }

            else -> pointerActive
        }
    }
}

/**
 * ACTION_DOWN calls onPressStart. Each move reports the offset from the down point and whether
 * that spot counts as cancel. ACTION_UP ends with the cancel result at the final position, and
 * ACTION_CANCEL always ends with true. Example: slop 10 px with dx=6, dy=8 gives distSq 100 ≤ 100,
 * so it is not a cancel, and the zone test is skipped.
 */
fun Modifier.pressAndSlideGestureFilter(
    enabled: Boolean,
    touchSlopPx: Float = 0f,
    shouldCancelAtPosition: (rawX: Float, rawY: Float, dx: Float, dy: Float) -> Boolean,
    onPressStart: () -> Unit,
    onPressMove: (dx: Float, dy: Float, cancelActive: Boolean, cancelCurrent: Boolean) -> Unit = { _, _, _, _ -> },
    onPressEnd: (cancelled: Boolean) -> Unit,
): Modifier = composed {
    // Host view whose ancestor chain receives the disallow-intercept requests.
    val view = LocalView.current
    val latestShouldCancelAtPosition = rememberUpdatedState(shouldCancelAtPosition)
    val latestOnPressStart = rememberUpdatedState(onPressStart)
    val latestOnPressMove = rememberUpdatedState(onPressMove)
    val latestOnPressEnd = rememberUpdatedState(onPressEnd)
    var pointerActive by remember { mutableStateOf(false) }
    // Raw screen coordinates, so offsets stay valid when the finger leaves the composable's
    // bounds.
    var pointerStartX by remember { mutableStateOf(0f) }
    var pointerStartY by remember { mutableStateOf(0f) }
    var insideSendZone by remember { mutableStateOf(true) }
    // Only used to log a zone_change line when the outside state flips.
    var lastReportedOutsideSendZone by remember { mutableStateOf(false) }

    // On leaving composition, ancestors are allowed to intercept again so an interrupted press
    // does not leave them blocked.
    DisposableEffect(view) {
        onDispose {
            requestDisallowIntercept(view, false)
            pointerActive = false
            pointerStartX = 0f
            pointerStartY = 0f
            insideSendZone = true
            lastReportedOutsideSendZone = false
        }
    }

    pointerInteropFilter { event ->
        if (!enabled && !pointerActive) {
            return@pointerInteropFilter false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Claims the gesture from scrolling parents as soon as the press begins.
                requestDisallowIntercept(view, true)
                pointerActive = true
                pointerStartX = event.rawX
                pointerStartY = event.rawY
                insideSendZone = true
                lastReportedOutsideSendZone = false
                logGesture(
                    this,
                    "down rawX=${event.rawX} rawY=${event.rawY} localX=${event.x} localY=${event.y} enabled=$enabled touchSlop=$touchSlopPx",
                )
                latestOnPressStart.value()
                true
            }

            // Extra fingers are consumed during an active press but do not change the tracked
            // offsets.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> pointerActive

            MotionEvent.ACTION_MOVE -> {
                // Moves with no press started by this filter are left for others.
                if (!pointerActive) return@pointerInteropFilter false
                // Asserted again on every move, since the request may not persist for the whole
                // gesture.
                requestDisallowIntercept(view, true)
                val dx = event.rawX - pointerStartX
                val dy = event.rawY - pointerStartY
                insideSendZone = !shouldCancel(
                    touchSlopPx = touchSlopPx,
                    event = event,
                    modifier = this,
                    shouldCancelAtPosition = latestShouldCancelAtPosition.value,
                    dx = dx,
                    dy = dy,
                )
                val cancel = !insideSendZone
                logGesture(
                    this,
                    "move rawX=${event.rawX} rawY=${event.rawY} localX=${event.x} localY=${event.y} dx=$dx dy=$dy inside=$insideSendZone outside=$cancel",
                )
                if (cancel != lastReportedOutsideSendZone) {
                    lastReportedOutsideSendZone = cancel
                    logGesture(this, "zone_change outside=$cancel dx=$dx dy=$dy")
                }
                // The same cancel value is passed as both cancelActive and cancelCurrent.
                latestOnPressMove.value(dx, dy, cancel, cancel)
                true
            }

            MotionEvent.ACTION_UP -> {
                if (!pointerActive) return@pointerInteropFilter false
                val dx = event.rawX - pointerStartX
                val dy = event.rawY - pointerStartY
                // The release decision is recomputed from the final position instead of reusing
                // insideSendZone.
                val cancel = shouldCancel(
                    touchSlopPx = touchSlopPx,
                    event = event,
                    modifier = this,
                    shouldCancelAtPosition = latestShouldCancelAtPosition.value,
                    dx = dx,
                    dy = dy,
                )
                logGesture(
                    this,
                    "up rawX=${event.rawX} rawY=${event.rawY} localX=${event.x} localY=${event.y} dx=$dx dy=$dy cancel=$cancel",
                )
                // Parents get intercept back and the state is cleared before the callback runs.
                requestDisallowIntercept(view, false)
                pointerActive = false
                pointerStartX = 0f
                pointerStartY = 0f
                insideSendZone = true
                lastReportedOutsideSendZone = false
                latestOnPressEnd.value(cancel)
                true
            }

            MotionEvent.ACTION_CANCEL -> {
                if (!pointerActive) return@pointerInteropFilter false
                val dx = event.rawX - pointerStartX
                val dy = event.rawY - pointerStartY
                logGesture(
                    this,
                    "cancel rawX=${event.rawX} rawY=${event.rawY} localX=${event.x} localY=${event.y} dx=$dx dy=$dy",
                )
                requestDisallowIntercept(view, false)
                pointerActive = false
                pointerStartX = 0f
                pointerStartY = 0f
                insideSendZone = true
                lastReportedOutsideSendZone = false
                // A system cancel is always reported as cancelled.
                latestOnPressEnd.value(true)
                true
            }

            else -> pointerActive
        }
    }
}

// Applies the intercept flag to every ancestor of the host view.
private fun requestDisallowIntercept(
    view: View,
    disallow: Boolean,
) {
    // Walks from the immediate parent up to the root.
    var parent: ViewParent? = view.parent
    while (parent != null) {
        parent.requestDisallowInterceptTouchEvent(disallow)
        parent = parent.parent
    }
}

/**
 * The modifier argument is unused and kept only for the call signature.
 */
@Suppress("UNUSED_PARAMETER")
private fun logGesture(
    modifier: Modifier,
    message: String,
) {
    // Any exception from Log.d is swallowed, so logging cannot break gesture handling.
    runCatching {
        Log.d(VoiceGestureLogTag, message)
    }
}

/**
 * Returns true when the pointer has left the slop circle and the caller's zone test marks the
 * position as cancelling.
 */
private fun shouldCancel(
    touchSlopPx: Float,
    event: MotionEvent,
    modifier: Modifier,
    shouldCancelAtPosition: (rawX: Float, rawY: Float, dx: Float, dy: Float) -> Boolean,
    dx: Float,
    dy: Float,
): Boolean {
    // A negative slop counts as zero. Comparing squared distances avoids a square root.
    val slop = touchSlopPx.coerceAtLeast(0f)
    val distSq = dx * dx + dy * dy
    // Inclusive, so a point exactly on the slop radius still counts as not moved.
    if (distSq <= slop * slop) {
        logGesture(
            modifier,
            "hit_test rawX=${event.rawX} rawY=${event.rawY} dx=$dx dy=$dy distSq=$distSq slop=$slop cancel=false reason=touch_slop",
        )
        return false
    }
    // Outside the slop, the caller's test decides, using raw coordinates and offsets.
    val cancel = shouldCancelAtPosition(event.rawX, event.rawY, dx, dy)
    logGesture(
        modifier,
        "hit_test rawX=${event.rawX} rawY=${event.rawY} dx=$dx dy=$dy distSq=$distSq slop=$slop cancel=$cancel reason=zone_eval",
    )
    return cancel
}
