/*
 * Reads one pointer gesture and follows it until the tracked pointer lifts. A horizontal drag of
 * at least 52 px moves selectedDate to the neighbouring page's date. A near-still tap steps
 * selectedIndex back or forward, depending on which half of the area was touched. If any change in
 * the gesture was already consumed elsewhere, neither action happens.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import java.time.LocalDate

private suspend fun AwaitPointerEventScope.detailPageSwipe(
    currentStandardIndex: Int,
    standardPages: List<StandardDetailPage>,
    currentStandardSlots: List<StandardDetailSlot>,
    selectedDate: MutableState<LocalDate>,
    selectedIndex: MutableState<Int>,
) {
    // requireUnconsumed = false lets the gesture start even after a child has consumed the down;
    // that case is remembered in hasConsumedGesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    val half = size.width / 2f
    var dragX = 0f
    var dragY = 0f
    var horizontalSwipe = false
    var hasConsumedGesture = down.isConsumed
    val navigationThreshold = 52f

    do {
        val event = awaitPointerEvent()
        // Follows the original pointer if it is present, falls back to the first change otherwise,
        // and returns without acting if the event has no changes.
        val change = event.changes.firstOrNull { it.id == down.id } ?: event.changes.firstOrNull() ?: return
        if (change.isConsumed) {
            hasConsumedGesture = true
        }
        dragX += change.positionChange().x
        dragY += change.positionChange().y
        // Once set, the horizontal lock stays on for the rest of the gesture, and from then on
        // each change is consumed.
        if (!horizontalSwipe && kotlin.math.abs(dragX) > viewConfiguration.touchSlop && kotlin.math.abs(dragX) > kotlin.math.abs(dragY)) {
            horizontalSwipe = true
        }
        if (horizontalSwipe) {
            change.consume()
        }
    } while (change.pressed)

    if (!hasConsumedGesture && horizontalSwipe && kotlin.math.abs(dragX) >= navigationThreshold) {
        // A leftward drag (negative dragX) selects the next page; for example, dragX = -60 at
        // index 2 selects page 3's date. At either end of the list nothing changes.
        if (dragX <= -navigationThreshold && currentStandardIndex < standardPages.lastIndex) {
            selectedDate.value = standardPages[currentStandardIndex + 1].date
        } else if (dragX >= navigationThreshold && currentStandardIndex > 0) {
            selectedDate.value = standardPages[currentStandardIndex - 1].date
        }
    } else if (!hasConsumedGesture && kotlin.math.abs(dragX) < viewConfiguration.touchSlop && kotlin.math.abs(dragY) < viewConfiguration.touchSlop) {
        if (down.position.x < half) {
            if (selectedIndex.value > 0) selectedIndex.value -= 1
        } else if (selectedIndex.value < currentStandardSlots.lastIndex) {
            selectedIndex.value += 1
        }
    }
}
