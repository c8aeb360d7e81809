package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyListState

// Snapshot of first visible index, last visible index and whether a scroll is in progress.
class VisibleLinePosition(
    private val lineListState: LazyListState,
) : () -> Triple<Int, Int, Boolean> {
    override fun invoke(): Triple<Int, Int, Boolean> {
        val layoutInfo = lineListState.layoutInfo
        // With nothing laid out, lastOrNull gives null and the last index is reported as 0.
        val lastItem = layoutInfo.visibleItemsInfo.lastOrNull()
        return Triple(
            first = lineListState.firstVisibleItemIndex,
            second = lastItem?.index ?: 0,
            third = lineListState.isScrollInProgress,
        )
    }
}
