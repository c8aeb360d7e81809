/*
 * Turns a horizontal swipe into a month change, moving one month forward or back from
 * visibleMonth.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import java.time.YearMonth

internal suspend fun PointerInputScope.detectMonthSwipes(
    visibleMonth: YearMonth,
    onChangeMonth: (YearMonth) -> Unit,
) = run {
    // Summed drag for the current gesture; reset on end or cancel so each swipe is judged alone.
    var drag = 0f
    detectHorizontalDragGestures(
        onDragEnd = {
            // A drag of at least 48px switches the month: leftwards goes forward, rightwards goes back.
            when {
                // For example, drags of -30 and -25 sum to -55, so March changes to April; a total
                // of 40 changes nothing.
                drag <= -48f -> onChangeMonth(visibleMonth.plusMonths(1))
                drag >= 48f -> onChangeMonth(visibleMonth.minusMonths(1))
            }
            drag = 0f
        },
        onDragCancel = { drag = 0f },
        onHorizontalDrag = { _, dragAmount -> drag += dragAmount },
    )
}
