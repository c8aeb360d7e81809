/*
 * Reads the lazy list's current layout and returns visible item indexes, each once, in layout
 * order.
 */
package com.pelvania.mobile.records

import androidx.compose.foundation.lazy.LazyListState

private class LifeScreenCalendarVisibleMonthIndices(
    private val listState: LazyListState,
) : () -> List<Int> {
    override fun invoke(): List<Int> =
        listState.layoutInfo.visibleItemsInfo
            .map { it.index }
            .distinct()
}
