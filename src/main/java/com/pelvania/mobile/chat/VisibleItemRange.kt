/*
 * Gives the first and last laid-out item indexes of a lazy list, or null when no items are
 * visible.
 */
package com.pelvania.mobile.chat

import androidx.compose.foundation.lazy.LazyListState

private class VisibleItemRange(
    private val listState: LazyListState,
) : () -> Pair<Int, Int>? {
    override fun invoke(): Pair<Int, Int>? {
        val visibleItems = listState.layoutInfo.visibleItemsInfo
        val firstVisibleIndex = visibleItems.firstOrNull()?.index ?: return null
        // The list is nonempty here, so last() does not throw.
        val lastVisibleIndex = visibleItems.last().index
        return firstVisibleIndex to lastVisibleIndex
    }
}
