/*
 * Reacts to each settled list position: an overshoot past the ceiling snaps back, otherwise the
 * centered line is stored and reported once per change.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

// Keeps the list from scrolling past the paused line and reports the centered line as a rewind target.
class LineScrollCollector<T>(
    private val pausedLineCeiling: Int,
    private val autoMotionEnabled: Boolean,
    private val lineListState: LazyListState,
    private val onRewind: (Int) -> Unit,
    private val displayedLineIndex: MutableState<Int>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (firstVisibleIndex, lastVisibleIndex, isScrolling) = value
        // Positions reported mid-gesture are skipped, so the list is only corrected after it
        // settles.
        if (isScrolling) return

        // The last visible line may sit one past the ceiling; for example, ceiling 5 tolerates a
        // last index of 6 but not 7.
        if (firstVisibleIndex > pausedLineCeiling || lastVisibleIndex > pausedLineCeiling + 1) {
            if (!autoMotionEnabled) {
                lineListState.scrollToItem(pausedLineCeiling)
            } else {
                lineListState.animateScrollToItem(pausedLineCeiling)
            }
            return
        }

        val viewportCenter = (lineListState.layoutInfo.viewportStartOffset +
            lineListState.layoutInfo.viewportEndOffset) / 2
        val centeredItem = lineListState.layoutInfo.visibleItemsInfo.minByOrNull { item ->
            abs((item.offset + item.size / 2) - viewportCenter)
        }
        if (centeredItem != null) {
            // Clamping stops a partly visible line past the ceiling from being reported.
            val visibleIndex = centeredItem.index.coerceAtMost(pausedLineCeiling)
            // Repeated positions skip onRewind, so it fires once per change.
            if (visibleIndex != displayedLineIndex.value) {
                displayedLineIndex.value = visibleIndex
                onRewind(visibleIndex)
            }
        }
    }
}
