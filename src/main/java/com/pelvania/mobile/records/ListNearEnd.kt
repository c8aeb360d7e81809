/*
 * Tells whether a lazy list has scrolled near its end, reading the current layout on every call.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyListState

internal class ListNearEnd(
    private val listState: LazyListState
) : () -> Boolean {
    override fun invoke(): Boolean {
        val layoutInfo = listState.layoutInfo
        val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        // True once the last visible index reaches `totalItemsCount` minus three, floored at 0.
        // For example, with 10 items this becomes true when index 7 is visible. With no visible
        // items the index is -1, which never passes.
        return lastVisibleIndex >= (layoutInfo.totalItemsCount - 3).coerceAtLeast(0)
    }
}
