/*
 * Turns single-finger touches on the hero into press-state changes and tap callbacks, leaving each
 * accept or reject decision to the shared HeroTouchGesture. Each gesture waits for a down, asks
 * begin to accept it, then feeds later events to update until the gesture stops being pressed or
 * update returns false, and calls finish on release. Every exit path cancels the gesture and
 * reports onPress(false).
 */
package com.pelvania.mobile.home.hero

import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

internal fun Modifier.heroTouchInput(
    enabled: Boolean,
    sessionEpoch: Long,
    gesture: HeroTouchGesture,
    onPress: (Boolean) -> Unit,
    onTap: (gestureId: Long, downTime: Long, upTime: Long) -> Unit,
): Modifier = pointerInput(enabled, sessionEpoch) {
    // This returns before the try, so a disabled modifier neither reads gestures nor calls
    // onPress.
    if (!enabled) return@pointerInput
    try {
        awaitEachGesture {
            // With requireUnconsumed false, a consumed down still returns here and is rejected
            // below, so the whole gesture is skipped rather than waited past.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            // The bounds are half-open: a touch exactly at size.width or size.height counts as
            // outside.
            val downInBounds = down.position.x >= 0f && down.position.y >= 0f &&
                down.position.x < size.width && down.position.y < size.height
            // A second finger already down makes changes.size greater than 1, so multi-touch never
            // starts a press.
            if (
                down.isConsumed ||
                currentEvent.changes.size != 1 ||
                !gesture.begin(down.position.x, down.position.y, down.uptimeMillis, downInBounds)
            ) return@awaitEachGesture
            onPress(true)
            try {
                // Follow the pointer that went down until the gesture stops being pressed.
                while (gesture.pressed) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    val change = event.changes.firstOrNull { it.id == down.id }
                    // If the tracked pointer vanishes from the event, the press is dropped.
                    if (change == null) {
                        gesture.cancel()
                        break
                    }
                    val insideExitSample = change.position.x >= 0f && change.position.y >= 0f &&
                        change.position.x < size.width && change.position.y < size.height
                    if (
                        !gesture.update(
                            x = change.position.x,
                            y = change.position.y,
                            uptimeMillis = change.uptimeMillis,
                            inside = insideExitSample,
                            singlePointer = event.changes.size == 1,
                            consumed = change.isConsumed,
                            touchSlopPx = viewConfiguration.touchSlop,
                        )
                    ) {
                        break
                    }
                    if (!change.pressed) {
                        val upTime = SystemClock.uptimeMillis()
                        if (gesture.finish(change.uptimeMillis, upTime)) {
                            // Only an up that finish accepts is consumed and reported as a tap.
                            change.consume()
                            onTap(gesture.gestureId, gesture.downUptimeMillis, change.uptimeMillis)
                        }
                        break
                    }
                }
            } finally {
                gesture.cancel()
                onPress(false)
            }
        }
    } finally {
        // This runs when the pointerInput coroutine is cancelled, such as on a key change, so the
        // press state is never left true.
        gesture.cancel()
        onPress(false)
    }
}
