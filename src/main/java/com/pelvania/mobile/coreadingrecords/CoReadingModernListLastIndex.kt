/*
 * Returns the index of the last item currently laid out on screen, or -1 when no item is visible.
 */
package com.pelvania.mobile.coreadingrecords

import androidx.compose.foundation.lazy.LazyListState

internal class CoReadingModernListLastIndex(
    private val listState: LazyListState
) : Function0<Int> {
    override fun invoke(): Int {
        return listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    }
}
