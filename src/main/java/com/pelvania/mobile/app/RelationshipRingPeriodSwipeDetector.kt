/*
 * Turns horizontal drags into at most one period navigation per drag by adding up drag distance
 * until it reaches the threshold. Start, cancel and end all reset the shared total and latch, so
 * each gesture starts from zero.
 */
package com.pelvania.mobile.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal suspend fun PointerInputScope.detectRelationshipRingPeriodSwipe(
    periodSwipeThresholdPx: Float,
    onNavigatePeriod: (RelationshipRingPeriodDirection) -> Boolean,
    hapticFeedback: HapticFeedback
) {
    var totalDragX = 0f
    // Latches after the first navigation so further movement in the same drag cannot navigate
    // again.
    var navigationTriggered = false
    detectHorizontalDragGestures(
        onDragStart = {
            totalDragX = 0f
            navigationTriggered = false
        },
        onDragCancel = {
            totalDragX = 0f
            navigationTriggered = false
        },
        onDragEnd = {
            totalDragX = 0f
            navigationTriggered = false
        }
    ) { change, dragAmount ->
        totalDragX += dragAmount
        // Navigate at most once per drag; dragging left moves to the next period.
        if (!navigationTriggered && abs(totalDragX) >= periodSwipeThresholdPx) {
            navigationTriggered = true
            // With a 100px threshold, a drag totalling -120px goes to NEXT and +120px goes to
            // PREVIOUS.
            val direction = if (totalDragX < 0f) {
                RelationshipRingPeriodDirection.NEXT
            } else {
                RelationshipRingPeriodDirection.PREVIOUS
            }
            // Haptic feedback fires only when the callback reports that navigation happened.
            if (onNavigatePeriod(direction)) {
                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
        // After navigation fires, the rest of the drag's events are consumed.
        if (navigationTriggered) {
            change.consume()
        }
    }
}
